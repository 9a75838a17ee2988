package sampl.lang;

import java.io.IOException;

/**
 * The expectation of an expression with variables (a probability is the expectation of its
 * condition): its value per scenario weighted by the scenarios' probabilities.
 */
public final class CallExpr extends AbstractExpr {
    private final Expr arg;

    public CallExpr(Expr arg) {
        this.arg = arg;
    }

    public Expr getArg() { return arg; }

    @Override public double eval() { return DiscreteRV.expectation(arg); }
    @Override public boolean hasVariables() { return arg.hasVariables(); }
    @Override public void accept(ExprVisitor v) { v.visit(this); }
    @Override public void write(NLConnection c) throws IOException { arg.write(c); }
}
