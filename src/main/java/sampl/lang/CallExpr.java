package sampl.lang;

import java.io.IOException;

/**
 * The expectation of an expression with variables (a probability is the expectation of its
 * condition). Without random data the expectation is the expression itself.
 */
public final class CallExpr extends AbstractExpr {
    private final Expr arg;

    public CallExpr(Expr arg) {
        this.arg = arg;
    }

    public Expr getArg() { return arg; }

    @Override public double eval() { return arg.eval(); }
    @Override public boolean hasVariables() { return arg.hasVariables(); }
    @Override public void accept(ExprVisitor v) { v.visit(this); }
    @Override public void write(NLConnection c) throws IOException { arg.write(c); }
}
