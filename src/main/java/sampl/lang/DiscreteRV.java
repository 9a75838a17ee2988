package sampl.lang;

import java.io.IOException;

/** A random value with one value per scenario (smallest form; stochastic issue). */
public class DiscreteRV extends AbstractExpr {
    private final double[] values, probabilities;

    public DiscreteRV(double[] values, double[] probabilities) {
        this.values = values;
        this.probabilities = probabilities;
    }

    /** The expected value. */
    @Override
    public double eval() {
        double sum = 0;
        for (int i = 0; i < values.length; i++)
            sum += values[i] * probabilities[i];
        return sum;
    }

    String describe() { return java.util.Arrays.toString(values); }

    @Override public boolean hasVariables() { return false; }
    @Override public void accept(ExprVisitor v) { v.visit(this); }
    @Override public void write(NLConnection c) throws IOException { c.writeConstant(eval()); }
}
