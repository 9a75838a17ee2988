package sampl.lang;

import java.util.LinkedHashMap;
import java.util.Map;

import sampl.SAMPLException;

/**
 * Bertsimas and Sim's budget of uncertainty Gamma (option robust_gamma, at most and by default the
 * number n of uncertain terms): nominal + Gamma*z + sum p_j <= b with z + p_j >= h_j*|x_j| and
 * z, p_j >= 0. Gamma = n gives Soyster's worst case, 0 the nominal constraint.
 */
final class BertsimasSimConverter extends RobustConverter {
    BertsimasSimConverter(ProblemExpander expander) {
        super(expander);
    }

    @Override
    Expr protect(Map<Variable, Double> terms, double sign) throws SAMPLException {
        int n = vars.size();
        Variable z = expander.addAuxVariable(0, INF);
        terms.merge(z, sign * Math.max(0, Math.min(option("robust_gamma", n), n)), Double::sum);
        for (int j = 0; j < n; j++) {
            Variable p = expander.addAuxVariable(0, INF);
            terms.merge(p, sign, Double::sum);
            Map<Variable, Double> row = new LinkedHashMap<>();
            row.put(z, 1.0);
            row.put(p, 1.0);
            addAbs(row, -widths.get(j), vars.get(j));
            setTerms(expander.addAuxConstraint(0, INF), row);
        }
        return null;
    }
}
