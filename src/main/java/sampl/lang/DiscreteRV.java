package sampl.lang;

import java.io.IOException;

import sampl.SAMPLException;
import sampl.Util;

/**
 * A random value: one value per scenario, with the scenarios' probabilities. Its value is the
 * expected one, except while of() evaluates an expression for one scenario.
 */
public class DiscreteRV extends AbstractExpr {
    private final double[] values, probabilities;
    /** The scenario whose values eval gives; -1: the expected value. */
    private static int scenario = -1;

    public DiscreteRV(double[] values, double[] probabilities) {
        this.values = values;
        this.probabilities = probabilities;
    }

    int size() { return values.length; }

    double value(int i) { return values[i]; }

    @Override
    public double eval() {
        if (scenario >= 0)
            return values[scenario];
        double sum = 0;
        for (int i = 0; i < values.length; i++)
            sum += values[i] * probabilities[i];
        return sum;
    }

    /** A random value in e, null if none. */
    private static DiscreteRV find(Expr e) {
        DiscreteRV[] rv = {null};
        e.accept(new AbstractExprVisitor() {
            @Override public void visit(DiscreteRV r) { rv[0] = r; }
        });
        return rv[0];
    }

    /**
     * A variable-free expression holding random values, as one DiscreteRV with its value per
     * scenario (3 + d gives d's values plus 3); any other expression as it is.
     */
    static Expr of(Expr e) {
        DiscreteRV rv = find(e);
        if (rv == null || e.hasVariables())
            return e;
        double[] v = new double[rv.size()];
        try {
            for (scenario = 0; scenario < v.length; scenario++)
                v[scenario] = e.eval();
        } finally {
            scenario = -1;
        }
        return new DiscreteRV(v, rv.probabilities);
    }

    /** The expectation of e: its value per scenario (at the variables' values) weighted. */
    static double expectation(Expr e) {
        DiscreteRV rv = find(e);
        if (rv == null)
            return e.eval();
        double sum = 0;
        try {
            for (scenario = 0; scenario < rv.size(); scenario++)
                sum += rv.probabilities[scenario] * e.eval();
        } finally {
            scenario = -1;
        }
        return sum;
    }

    /** Sets a random bound of v: the builder holds the bound, a constant and a random part. */
    public static void setBound(Variable v, ExprBuilder eb, boolean upper) throws SAMPLException {
        WeightedSum bound = new WeightedSum();
        bound.add(eb.getConstant(), new Number(1));
        bound.add(-1, eb.getConstNonlinear());
        Expr rv = of(bound);
        if (!(rv instanceof DiscreteRV))
            throw new SAMPLException(v.name() + ": a bound must be a number or random");
        if (upper)
            v.setUB((DiscreteRV) rv);
        else
            v.setLB((DiscreteRV) rv);
    }

    String describe() {
        StringBuilder sb = new StringBuilder("{");
        for (double v : values)
            sb.append(sb.length() > 1 ? ", " : "").append(Util.format(v));
        return sb.append('}').toString();
    }

    @Override public boolean hasVariables() { return false; }
    @Override public void accept(ExprVisitor v) { v.visit(this); }
    @Override public void write(NLConnection c) throws IOException { c.writeConstant(eval()); }
}
