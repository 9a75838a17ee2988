/*
 * An interval constant: it evaluates to its midpoint, is written as that constant in NL output,
 * and reports its half-width and its bounds as text.
 */
package sampl.lang;

import java.io.IOException;

/** An uncertain value in [lower, upper]: nominal the midpoint, half-width half the length. */
public class SymmetricRV extends AbstractExpr {
    private final double lower, upper;

    public SymmetricRV(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * For [2, 6], halfWidth is 2 and eval is 4.
     */
    double halfWidth() { return (upper - lower) / 2; }

    String describe() {
        return "[" + sampl.Util.format(lower) + ", " + sampl.Util.format(upper) + "]";
    }

    @Override public double eval() { return (lower + upper) / 2; }
    @Override public boolean hasVariables() { return false; }
    @Override public void accept(ExprVisitor v) { v.visit(this); }
    @Override public void write(NLConnection c) throws IOException { c.writeConstant(eval()); }
}
