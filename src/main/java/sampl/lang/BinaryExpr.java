/*
 * Represents an expression node that applies one BinaryOp to a left and a right operand
 * expression. Evaluation recurses into both operands and hands their values to the operator.
 * Variable detection asks both sides, and writing emits the operator code before the operands.
 * Static factories build common nodes, and those taking a double wrap it in a Number.
 */
package sampl.lang;

import java.io.IOException;

public final class BinaryExpr extends AbstractExpr {
    private BinaryOp op;
    private Expr lhs;
    private Expr rhs;

    int precedence() { return op.precedence(); }
    String getOpStr() { return op.toString(); }

    public BinaryExpr(BinaryOp op, Expr lhs, Expr rhs) {
        this.op = op;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public int getOpCode() { return op.opcode(); }
    public Expr getLHS() { return lhs; }
    public Expr getRHS() { return rhs; }

    @Override
    public double eval() {
        // Both operands are always evaluated, left first, so AND and OR do not short-circuit.
        return op.apply(lhs.eval(), rhs.eval());
    }

    @Override
    public boolean hasVariables() {
        return lhs.hasVariables() || rhs.hasVariables();
    }

    @Override
    public void accept(ExprVisitor v) { v.visit(this); }

    @Override
    public void write(NLConnection c) throws IOException {
        // Prefix order: the opcode, then the whole left subtree, then the right one, so a reader
        // must consume them in this order.
        c.writeOp(op.opcode());
        lhs.write(c);
        rhs.write(c);
    }

    public static Expr less(Expr a, Expr b) {
        return new BinaryExpr(BinaryOp.LESS, a, b);
    }

    public static Expr mul(Expr expr, double num) {
        return new BinaryExpr(BinaryOp.MUL, expr, new Number(num));
    }

    public static Expr mul(double num, Expr expr) {
        // The expression is placed on the left, giving the same tree as mul(expr, num).
        return new BinaryExpr(BinaryOp.MUL, expr, new Number(num));
    }

    public static Expr mul(Expr a, Expr b) {
        return new BinaryExpr(BinaryOp.MUL, a, b);
    }

    public static Expr div(Expr e, double num) {
        // Division by a constant is built as multiplication by its reciprocal, with the constant
        // on the left: div(x, 4) becomes 0.25 * x, and num 0 gives an infinite coefficient.
        return new BinaryExpr(BinaryOp.MUL, new Number(1 / num), e);
    }

    public static Expr div(double num, Expr e) {
        return new BinaryExpr(BinaryOp.DIV, new Number(num), e);
    }

    public static Expr div(Expr a, Expr b) {
        return new BinaryExpr(BinaryOp.DIV, a, b);
    }

    public static Expr pow(Expr e, double num) {
        return new BinaryExpr(BinaryOp.POW, e, new Number(num));
    }

    public static Expr le(Expr a, Expr b) {
        return new BinaryExpr(BinaryOp.LE, a, b);
    }

    public static Expr le(Expr e, double num) {
        return new BinaryExpr(BinaryOp.LE, e, new Number(num));
    }

    public static Expr ge(Expr a, Expr b) {
        return new BinaryExpr(BinaryOp.GE, a, b);
    }

    public static Expr ge(Expr e, double num) {
        return new BinaryExpr(BinaryOp.GE, e, new Number(num));
    }
}
