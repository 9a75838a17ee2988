package sampl.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A linear term c*x in an expression, where c is a constant and x is a variable.
 */
public final class LinearTerm implements Comparable<LinearTerm> {

    private double coefficient;
    private Variable variable;

    public LinearTerm(double coef, Variable var) {
        coefficient = coef;
        variable = var;
    }

    /** Returns the coefficient of this linear term. */
    public double getCoefficient() { return coefficient; }

    /** Returns the variable in this linear term. */
    public Variable getVariable() { return variable; }

    /**
     * Combines like linear terms in the list.
     */
    public static List<LinearTerm> combineLikeTerms(List<LinearTerm> linear) {
        // Sorts the caller's list in place by variable index. An empty list fails at get(0).
        Collections.sort(linear);

        int size = linear.size();
        List<LinearTerm> combined = new ArrayList<>(size);

        LinearTerm last = linear.get(0);
        combined.add(last);
        for (int i = 1; i < size; i++) {
            LinearTerm term = linear.get(i);
            // Sorting makes terms for the same variable adjacent. Variables are matched by
            // identity, not by index.
            if (last.variable != term.variable) {
                combined.add(term);
                last = term;
            } else {
                double coef = term.coefficient + last.coefficient;
                // A new term replaces the merged one, so the input terms are never modified. For
                // example, 2x + 3y + x gives 3x + 3y, and x - x keeps a 0*x term.
                last = new LinearTerm(coef, term.variable);
                combined.set(combined.size() - 1, last);
            }
        }
        return combined;
    }

    @Override public String toString() {
        if (coefficient == 1) {
            return variable.toString();
        } else if (coefficient == -1) {
            return "-" + variable;
        }
        return coefficient + " * " + variable;
    }

    @Override
    public int compareTo(LinearTerm lt) {
        return variable.index() - lt.variable.index();
    }
}
