package sampl.lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the terms generated code adds to an objective or constraint body. Every term is
 * scaled by the current multiplier, which mul/div scale and neg negates around subexpressions;
 * mul and div return the previous multiplier, which the code restores with setMultiplier.
 */
public final class ExprBuilder {
    private double multiplier = 1;
    private double constant;
    private final List<LinearTerm> linear = new ArrayList<>();
    private final WeightedSum nonlinear = new WeightedSum();
    private final WeightedSum random = new WeightedSum();

    public void add(double value) {
        constant += multiplier * value;
    }

    /**
     * A variable becomes a linear term, a constant goes to the constant, a variable-free (random)
     * expression to the random part and anything else to the nonlinear part.
     */
    public void add(Expr e) {
        if (e instanceof Variable)
            linear.add(new LinearTerm(multiplier, (Variable) e));
        else if (e instanceof Number)
            constant += multiplier * ((Number) e).value();
        else if (e.hasVariables())
            nonlinear.add(multiplier, e);
        else
            // Kept negated: Constraint.setExpr adds it to the bounds.
            random.add(-multiplier, e);
    }

    public double mul(double factor) {
        double old = multiplier;
        multiplier *= factor;
        return old;
    }

    public double div(double divisor) {
        double old = multiplier;
        multiplier /= divisor;
        return old;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public void neg() {
        multiplier = -multiplier;
    }

    /** The linear terms, null if none; combined: one term per variable, in first-use order. */
    public List<LinearTerm> getLinear(boolean combine) {
        if (linear.isEmpty())
            return null;
        if (!combine)
            return new ArrayList<>(linear);
        Map<Variable, Double> coefs = new LinkedHashMap<>();
        for (LinearTerm t : linear)
            coefs.merge(t.getVariable(), t.getCoefficient(), Double::sum);
        List<LinearTerm> result = new ArrayList<>(coefs.size());
        for (Map.Entry<Variable, Double> e : coefs.entrySet())
            result.add(new LinearTerm(e.getValue(), e.getKey()));
        return result;
    }

    public Expr getNonlinear() {
        return nonlinear.size() != 0 ? nonlinear.simplify() : null;
    }

    public double getConstant() {
        return constant;
    }

    /** Minus the random constant part (the amount that moves into the bounds), null if none. */
    public Expr getConstNonlinear() {
        return random.size() != 0 ? DiscreteRV.of(random.simplify()) : null;
    }

    /** The collected sum as one expression. */
    public Expr toExpr() {
        WeightedSum sum = new WeightedSum();
        for (LinearTerm t : linear)
            sum.add(t.getCoefficient(), t.getVariable());
        if (nonlinear.size() != 0)
            sum.add(1, getNonlinear());
        if (random.size() != 0)
            sum.add(-1, getConstNonlinear());
        if (constant != 0)
            sum.add(constant, new Number(1));
        return sum.simplify();
    }
}
