package sampl.lang;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A sum of expressions, each times a coefficient. */
public final class WeightedSum extends AbstractExpr {
    private final List<Double> coefs = new ArrayList<>();
    private final List<Expr> exprs = new ArrayList<>();

    void add(double coef, Expr e) {
        coefs.add(coef);
        exprs.add(e);
    }

    public static Expr newAddition(Expr a, Expr b) {
        WeightedSum sum = new WeightedSum();
        sum.add(1, a);
        sum.add(1, b);
        return DiscreteRV.of(sum);
    }

    public int size() { return exprs.size(); }
    public double getCoef(int i) { return coefs.get(i); }
    public Expr getExpr(int i) { return exprs.get(i); }

    /** The sum itself, or its only term when that has coefficient 1. */
    Expr simplify() {
        return size() == 1 && coefs.get(0) == 1 ? exprs.get(0) : this;
    }

    @Override
    public double eval() {
        double value = 0;
        for (int i = 0, n = size(); i < n; i++)
            value += coefs.get(i) * exprs.get(i).eval();
        return value;
    }

    @Override
    public boolean hasVariables() {
        for (Expr e : exprs)
            if (e.hasVariables())
                return true;
        return false;
    }

    @Override public void accept(ExprVisitor v) { v.visit(this); }

    /** Two terms as a plus (opcode 0), more as a sumlist (54); a coefficient other than 1 as a mult. */
    @Override
    public void write(NLConnection c) throws IOException {
        int n = size();
        if (n == 2)
            c.writeOp(0);
        else if (n > 2) {
            c.writeOp(54);
            c.writeInt(n);
        }
        for (int i = 0; i < n; i++) {
            double coef = coefs.get(i);
            if (coef != 1) {
                c.writeOp(BinaryOp.MUL.opcode());
                c.writeConstant(coef);
            }
            exprs.get(i).write(c);
        }
    }
}
