/*
 * Prints an expression tree by visiting it with a precedence context: print sets the precedence
 * the current position demands, group adds parentheses when an operator binds more loosely, and
 * term writes one coefficient*expression of a sum with its sign. The static print lays out a body
 * as linear terms, then the nonlinear part, then the constant.
 */
package sampl.lang;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import sampl.Util;

/** Prints runtime expressions as source text: 2*x + 3*y - 5, with parentheses where needed. */
public final class ExprPrinter implements ExprVisitor {
    // Precedences as in BinaryOp; a sum binds like + and -.
    private static final int SUM = 11, PRODUCT = 13;

    private final StringBuilder sb = new StringBuilder();
    /**
     * Precedence the enclosing position needs; 0 accepts anything without parentheses.
     */
    private int context;

    private ExprPrinter() {}

    static String toString(Expr e) {
        ExprPrinter p = new ExprPrinter();
        p.print(e, 0);
        return p.sb.toString();
    }

    public static void print(Writer writer, Expr nonlinear, List<LinearTerm> linear, double constant)
            throws IOException {
        ExprPrinter p = new ExprPrinter();
        if (linear != null)
            for (LinearTerm t : linear)
                p.term(p.sb.length() == 0, t.getCoefficient(), t.getVariable());
        if (nonlinear != null)
            p.term(p.sb.length() == 0, 1, nonlinear);
        // An empty body still prints the constant, so no terms at all gives 0.
        if (constant != 0 || p.sb.length() == 0)
            p.term(p.sb.length() == 0, constant, null);
        writer.append(p.sb);
    }

    /** Appends coef*e (or the number coef when e is null) as a term of a sum. */
    private void term(boolean first, double coef, Expr e) {
        // A number operand folds into the coefficient: coefficient 2 on the number 3 prints 6.
        if (e instanceof Number) {
            coef *= ((Number) e).value();
            e = null;
        }
        // minus keeps the original sign, because coef is made positive below and a subtracted sum
        // still needs parentheses, as in x - (a + b).
        boolean minus = coef < 0;
        if (!first) {
            sb.append(coef < 0 ? " - " : " + ");
            coef = Math.abs(coef);
        } else if (coef < 0 && e != null) {
            sb.append('-');
            coef = -coef;
        }
        if (e == null)
            sb.append(Util.format(coef));
        else if (coef == 1)
            print(e, minus ? SUM + 1 : SUM);
        else {
            sb.append(Util.format(coef)).append('*');
            print(e, PRODUCT + 1);
        }
    }

    private void print(Expr e, int precedence) {
        int outer = context;
        context = precedence;
        e.accept(this);
        context = outer;
    }

    /** Runs body, in parentheses if an operator of this precedence needs them here. */
    private void group(int precedence, Runnable body) {
        // Under context PRODUCT+1 a sum, with precedence SUM, gets parentheses: 2*(a + b).
        boolean parens = precedence < context;
        if (parens)
            sb.append('(');
        int outer = context;
        context = 0;
        body.run();
        context = outer;
        if (parens)
            sb.append(')');
    }

    @Override public void visit(Variable v) { sb.append(v.name()); }

    @Override public void visit(Number n) { sb.append(Util.format(n.value())); }

    @Override
    public void visit(BinaryExpr e) {
        int p = e.precedence();
        group(p, () -> {
            print(e.getLHS(), p);
            sb.append(' ').append(e.getOpStr()).append(' ');
            // The right operand needs a higher precedence, so a - (b - c) keeps its parentheses
            // while a - b - c needs none.
            print(e.getRHS(), p + 1);
        });
    }

    @Override
    public void visit(WeightedSum e) {
        group(SUM, () -> {
            for (int i = 0, n = e.size(); i < n; i++)
                term(i == 0, e.getCoef(i), e.getExpr(i));
        });
    }

    @Override
    public void visit(PiecewiseLinear e) {
        sb.append("<<");
        // There is one breakpoint fewer than slopes.
        for (int i = 0, n = e.getNumSlopes() - 1; i < n; i++)
            sb.append(i != 0 ? ", " : "").append(Util.format(e.getBreakpoint(i)));
        sb.append("; ");
        for (int i = 0, n = e.getNumSlopes(); i < n; i++)
            sb.append(i != 0 ? ", " : "").append(Util.format(e.getSlope(i)));
        sb.append(">> ").append(e.getVariable().name());
    }

    @Override
    public void visit(CallExpr e) {
        sb.append("expectation(");
        print(e.getArg(), 0);
        sb.append(')');
    }

    @Override public void visit(DiscreteRV e) { sb.append(e.describe()); }

    @Override public void visit(SymmetricRV e) { sb.append(e.describe()); }
}
