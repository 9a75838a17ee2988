package sampl.lang;

import java.util.Map;

import sampl.SAMPLException;

/**
 * Ben-Tal and Nemirovski's interval and ellipsoid form with radius Omega (option robust_omega,
 * default 1): nominal + sum h_j*u_j + Omega*sqrt(sum h_j^2*z_j^2) <= b with -u_j <= x_j - z_j <=
 * u_j. The square root makes it nonlinear (a second-order cone).
 */
final class BenTalNemirovskiConverter extends RobustConverter {
    BenTalNemirovskiConverter(ProblemExpander expander) {
        super(expander);
    }

    @Override
    Expr protect(Map<Variable, Double> terms, double sign) throws SAMPLException {
        WeightedSum squares = new WeightedSum();
        for (int j = 0; j < vars.size(); j++) {
            double h = widths.get(j);
            Variable x = vars.get(j), u = expander.addAuxVariable(0, INF);
            Variable z = expander.addAuxVariable(Double.NEGATIVE_INFINITY, INF);
            terms.merge(u, sign * h, Double::sum);
            addRow(0, 1.0, u, -1.0, x, 1.0, z);
            addRow(0, 1.0, u, 1.0, x, -1.0, z);
            squares.add(h * h, BinaryExpr.pow(z, 2));
        }
        WeightedSum norm = new WeightedSum();
        norm.add(sign * option("robust_omega", 1), BinaryExpr.pow(squares, 0.5));
        return norm;
    }
}
