package sampl.lang;

import java.io.IOException;
import java.util.List;

/**
 * The expectation of an expression with variables (a probability is the expectation of its
 * condition). Its random parts evaluate to their expected values, so its value is the expectation.
 */
public final class CallExpr extends AbstractExpr {
    private final Expr arg;

    /** The argument is the sum the builder collected. */
    public CallExpr(ExprBuilder eb) {
        WeightedSum sum = new WeightedSum();
        List<LinearTerm> linear = eb.getLinear(true);
        if (linear != null)
            for (LinearTerm t : linear)
                sum.add(t.getCoefficient(), t.getVariable());
        if (eb.getNonlinear() != null)
            sum.add(1, eb.getNonlinear());
        if (eb.getConstNonlinear() != null)
            sum.add(-1, eb.getConstNonlinear());
        if (eb.getConstant() != 0)
            sum.add(eb.getConstant(), new Number(1));
        arg = sum.simplify();
    }

    public Expr getArg() { return arg; }

    @Override public double eval() { return arg.eval(); }
    @Override public boolean hasVariables() { return arg.hasVariables(); }
    @Override public void accept(ExprVisitor v) { v.visit(this); }
    @Override public void write(NLConnection c) throws IOException { arg.write(c); }
}
