package sampl.lang;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sampl.SAMPLException;

/**
 * Writes a stochastic problem as SMPS files: the core (.cor: MPS with every random entry at its
 * first scenario's value), the periods (.tim: columns and rows ordered by stage, a row's stage
 * being its latest column's) and the scenarios (.sto: one block per scenario, branching from the
 * root at the second period, with the entries that differ from the core).
 */
final class SMPSConnection extends MPSConnection {
    private Problem problem;
    /** Undoes what convert changed. */
    private final List<Runnable> undo = new ArrayList<>();
    /** Per objective or constraint, per variable: its random coefficients' sum per scenario. */
    private final Map<MapItemWithExpr<?>, Map<Variable, double[]>> randomCoefs = new HashMap<>();
    /** Per variable or constraint: its random lower and upper bounds (null if not random). */
    private final Map<Object, DiscreteRV[]> randomBounds = new HashMap<>();

    /**
     * For the core: random bounds get their first scenario's values, and random coefficients move
     * out of the nonlinear parts into linear terms at those values; restore undoes it.
     */
    @Override
    boolean convert(Problem p) throws SAMPLException {
        problem = p;
        Problem.Instance pi = p.expand();
        for (Variable v : pi.variables()) {
            DiscreteRV lb = v.hasRandomLB() ? v.randomlb() : null;
            DiscreteRV ub = v.hasRandomUB() ? v.randomub() : null;
            if (lb != null || ub != null) {
                randomBounds.put(v, new DiscreteRV[] {lb, ub});
                if (lb != null) v.setLB(lb.value(0));
                if (ub != null) v.setUB(ub.value(0));
                undo.add(() -> {
                    if (lb != null) v.setLB(lb);
                    if (ub != null) v.setUB(ub);
                });
            }
        }
        for (Constraint c : pi.constraints()) {
            DiscreteRV lb = c.hasRandomLB() ? c.randomlb() : null;
            DiscreteRV ub = c.hasRandomUB() ? c.randomub() : null;
            if (lb != null || ub != null) {
                randomBounds.put(c, new DiscreteRV[] {lb, ub});
                if (lb != null) c.setLB(lb.value(0));
                if (ub != null) c.setUB(ub.value(0));
                undo.add(() -> {
                    if (lb != null) c.setLB(lb);
                    if (ub != null) c.setUB(ub);
                });
            }
        }
        List<MapItemWithExpr<?>> items = new ArrayList<>(pi.objectives());
        items.addAll(pi.constraints());
        for (MapItemWithExpr<?> item : items) {
            List<LinearTerm> linear = item.getLinear();
            Expr nonlinear = item.getNonlinear();
            List<LinearTerm> terms = linear != null ? new ArrayList<>(linear) : new ArrayList<>();
            Map<Variable, double[]> coefs = new LinkedHashMap<>();
            double[] constant = {0};
            // Only an objective keeps a constant apart.
            if (nonlinear == null || !split(1, nonlinear, terms, coefs, constant)
                    || !(item instanceof Objective)
                            && (constant[0] != 0 || coefs.containsKey(null)))
                continue;
            item.setLinear(LinearTerm.combineLikeTerms(terms));
            item.setNonlinear(null);
            randomCoefs.put(item, coefs);
            if (item instanceof Objective o) {
                double old = o.constant();
                o.setConstant(old + constant[0]);
                undo.add(() -> o.setConstant(old));
            }
            undo.add(() -> {
                item.setLinear(linear);
                item.setNonlinear(nonlinear);
            });
        }
        return true;
    }

    /**
     * Adds the linear terms of c*e to terms and its variable-free terms to constant[0], a random
     * coefficient or constant at its first scenario's value (its values go to coefs, a constant's
     * under null); false if e is not linear that way. The expectation is the objective's meaning.
     */
    private static boolean split(double c, Expr e, List<LinearTerm> terms,
            Map<Variable, double[]> coefs, double[] constant) {
        if (e instanceof CallExpr)
            return split(c, ((CallExpr) e).getArg(), terms, coefs, constant);
        if (e instanceof WeightedSum) {
            WeightedSum sum = (WeightedSum) e;
            for (int i = 0; i < sum.size(); i++)
                if (!split(c * sum.getCoef(i), sum.getExpr(i), terms, coefs, constant))
                    return false;
            return true;
        }
        if (e instanceof Variable) {
            terms.add(new LinearTerm(c, (Variable) e));
            return true;
        }
        if (!e.hasVariables()) {
            constant[0] += c * coreValue(c, e, null, coefs);
            return true;
        }
        if (!(e instanceof BinaryExpr) || ((BinaryExpr) e).getOpCode() != BinaryOp.MUL.opcode())
            return false;
        Expr coef = ((BinaryExpr) e).getLHS(), var = ((BinaryExpr) e).getRHS();
        if (coef instanceof Variable) {
            var = coef;
            coef = ((BinaryExpr) e).getRHS();
        }
        if (!(var instanceof Variable) || coef.hasVariables())
            return false;
        Variable v = (Variable) var;
        terms.add(new LinearTerm(c * coreValue(c, coef, v, coefs), v));
        return true;
    }

    /**
     * coef's value in the core: if it is random, its first scenario's, and c times its values go to
     * coefs under v.
     */
    private static double coreValue(double c, Expr coef, Variable v,
            Map<Variable, double[]> coefs) {
        coef = DiscreteRV.of(coef);
        double value = coef.eval();
        if (coef instanceof DiscreteRV) {
            DiscreteRV rv = (DiscreteRV) coef;
            double[] sums = coefs.computeIfAbsent(v, k -> new double[rv.size()]);
            for (int k = 0; k < sums.length; k++)
                sums[k] += c * rv.value(k);
            value = rv.value(0);
        }
        return value;
    }

    /** A random constant needs the column even where its core value is 0. */
    @Override
    boolean hasConstantColumn(Objective obj) {
        Map<Variable, double[]> coefs = randomCoefs.get(obj);
        return super.hasConstantColumn(obj) || coefs != null && coefs.containsKey(null);
    }

    @Override
    void restore() {
        for (Runnable r : undo)
            r.run();
        undo.clear();
    }

    /** The latest stage of the item's variables. */
    private static int stage(MapItemWithExpr<?> item) {
        int[] stage = {1};
        ExprVisitor visitor = new AbstractExprVisitor() {
            @Override public void visit(Variable v) { stage[0] = Math.max(stage[0], v.stage()); }
        };
        if (item.getLinear() != null)
            for (LinearTerm t : item.getLinear())
                t.getVariable().accept(visitor);
        if (item.getNonlinear() != null)
            item.getNonlinear().accept(visitor);
        return stage[0];
    }

    /** Puts the columns and rows in stage order (stable, so repeating it changes nothing). */
    private void order() {
        ExpandedProblem ep = expandedProblem();
        Variable[] vars = ep.getVariables();
        int[] counts = ep.numVarLinearTerms(), old = counts.clone();
        Arrays.sort(vars, Comparator.comparingInt(Variable::stage));
        for (int i = 0; i < vars.length; i++) {
            counts[i] = old[vars[i].index()];
            vars[i].setIndex(i);
        }
        Arrays.sort(ep.getConstraints(), Comparator.comparingInt(SMPSConnection::stage));
    }

    @Override
    void writeExpanded(ExpandedProblem ep, WriterProvider wp) throws IOException, SAMPLException {
        Parameter probabilities = problem.probabilities();
        if (probabilities == null)
            throw new SAMPLException("SMPS needs scenario probabilities");
        order();
        writeMPS(ep, wp, ".cor", false);
        Variable[] vars = ep.getVariables();
        Constraint[] cons = ep.getConstraints();
        String name = wp.filenameWithoutExt();
        writer = new PrintWriter(wp.newWriter(".tim"));
        try {
            writeHeader("TIME", name);
            writeHeader("PERIODS");
            // Each period starts at its stage's first column and first row (the objective row if
            // no constraint row is left).
            for (int s = 1, j = 0, i = 0; j < vars.length; s++) {
                if (vars[j].stage() == s)
                    writeData(getColName(j), getRowName(i), "STAGE" + s);
                while (j < vars.length && vars[j].stage() <= s)
                    j++;
                while (i < cons.length && stage(cons[i]) <= s)
                    i++;
            }
            writeHeader("ENDATA");
        } finally {
            writer.close();
        }
        writer = new PrintWriter(wp.newWriter(".sto"));
        try {
            writeHeader("STOCH", name);
            writeHeader("SCENARIOS", "DISCRETE");
            List<MapItemWithExpr<?>> rows = new ArrayList<>(Arrays.asList(cons));
            rows.addAll(Arrays.asList(ep.getObjectives()));
            int k = 0;
            for (Map.Entry<Object, Object> e : probabilities.entrySet()) {
                writeData("SC", SAMPL.formatValue(e.getKey()), "ROOT",
                        format(probabilities.getValue(e.getKey())), "STAGE2");
                for (int i = 0; i < rows.size(); i++) {
                    MapItemWithExpr<?> row = rows.get(i);
                    Map<Variable, double[]> coefs = randomCoefs.get(row);
                    if (coefs != null)
                        for (LinearTerm t : row.getLinear()) {
                            double[] c = coefs.get(t.getVariable());
                            if (c != null && c[k] != c[0])
                                writeData(getColName(t.getVariable().index()), getRowName(i),
                                        t.getCoefficient() + c[k] - c[0]);
                        }
                    // The first objective's random constant fixes the constant column.
                    double[] c = row instanceof Objective && row == ep.getObjectives()[0]
                            && coefs != null ? coefs.get(null) : null;
                    if (c != null && c[k] != c[0])
                        for (String bound : new String[] {"LO", "UP"})
                            writeData(bound, "BOUND", getColName(vars.length),
                                    format(((Objective) row).constant() + c[k] - c[0]), null);
                    DiscreteRV[] b = randomBounds.get(row);
                    // The core's right side is the lower bound unless that is infinite.
                    DiscreteRV rhs = b == null ? null
                            : ((Constraint) row).lb() != Double.NEGATIVE_INFINITY ? b[0] : b[1];
                    if (rhs != null && rhs.value(k) != rhs.value(0))
                        writeData("B", getRowName(i), rhs.value(k));
                }
                for (int j = 0; j < vars.length; j++) {
                    DiscreteRV[] b = randomBounds.get(vars[j]);
                    for (int l = 0; b != null && l < 2; l++)
                        if (b[l] != null && b[l].value(k) != b[l].value(0))
                            writeData(l == 0 ? "LO" : "UP", "BOUND", getColName(j),
                                    format(b[l].value(k)), null);
                }
                k++;
            }
            writeHeader("ENDATA");
        } finally {
            writer.close();
        }
    }

    /** Reads the .sol of the core, whose columns and rows are in stage order. */
    @Override
    void readSolution(Problem p, String filename) throws IOException {
        order();
        super.readSolution(p, filename);
    }
}
