package sampl.lang;

import java.util.Map;

/** Soyster's worst case: nominal + sum h_j*|x_j| <= b (nominal - sum h_j*|x_j| >= b for >=). */
final class SoysterConverter extends RobustConverter {
    SoysterConverter(ProblemExpander expander) {
        super(expander);
    }

    @Override
    Expr protect(Map<Variable, Double> terms, double sign) {
        for (int j = 0; j < vars.size(); j++)
            addAbs(terms, sign * widths.get(j), vars.get(j));
        return null;
    }
}
