/*
 * Turns a problem's expanded instance plus auxiliary variables and constraints into arrays of
 * variables, objectives and constraints, together with summary counts: nonzeros, nonlinear items,
 * equations, ranges and integer kinds. The constructor first gives variables their positions
 * through setIndex, optionally grouping continuous, auxiliary, general integer and binary
 * variables. This must come first because the counting that follows indexes numVarLinearTerms and
 * the nonlinear-variable bitset by those positions. It then counts over objectives and constraints
 * with one shared counter, and finally fills the constraint array, optionally with nonlinear
 * constraints first.
 */
package sampl.lang;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

import sampl.Integrality;

/**
 * An expanded snapshot of an optimization problem in which variables may be
 * renumbered (continuous first, then general integer, then binary) and
 * nonlinear constraints may be placed before linear ones.
 */
class ExpandedProblem {
    private Variable[] vars;
    private Objective[] objs;
    private Constraint[]cons;
    private int[] numVarLinearTerms;
    private int numBinaries;
    private int numIntegers;
    private int numRanges;
    private int numEquations;
    private int numNonlinearVars;
    private int numNonlinearCons;
    private int numNonlinearObjs;
    private int numConNonzeros;
    private int numObjNonzeros;
    private int numConNonlinearVars;
    private int numObjNonlinearVars;

    /** Counts nonlinear variables in expressions. */
    private static class NonlinearVariableCounter extends AbstractExprVisitor {
        /**
         * Marks each variable index once, so a variable met in several expressions is counted
         * once.
         */
        private BitSet varUsed;
        private int numNonlinearVars;

        NonlinearVariableCounter(int numVars) {
            varUsed = new BitSet(numVars);
        }

        int numNonlinearVars() { return numNonlinearVars; }

        @Override
        public void visit(Variable var) {
            int index = var.index();
            if (!varUsed.get(index)) {
                varUsed.set(index);
                ++numNonlinearVars;
            }
        }
    }

    private static int copy(VariableMap from, Variable[] to, int startIndex) {
        for (Map.Entry<Object, Variable> entry : from.entrySet()) {
            Variable v = entry.getValue();
            // Writes the new position back into the variable, so later lookups by index match the
            // array slot.
            v.setIndex(startIndex);
            to[startIndex++] = v;
        }
        return startIndex;
    }

    private void extractInfo(ConstraintMap map, NonlinearVariableCounter nvc) {
        for (Map.Entry<Object, Constraint> entry : map.entrySet()) {
            Constraint con = entry.getValue();
            List<LinearTerm> linear = con.getLinear();
            if (linear != null) {
                numConNonzeros += linear.size();
                for (LinearTerm term : linear) {
                    Variable var = term.getVariable();
                    numVarLinearTerms[var.index()]++;
                }
            }
            Expr nonlinear = con.getNonlinear();
            if (nonlinear != null) {
                ++numNonlinearCons;
                nonlinear.accept(nvc);
            }
            // Double.compare treats two NaN bounds as equal, so a constraint with both bounds
            // random counts as an equation; a range needs both bounds non-infinite and unequal.
            if (Double.compare(con.lb(), con.ub()) == 0)
                ++numEquations;
            else if (con.lb() != Double.NEGATIVE_INFINITY && con.ub() != Double.POSITIVE_INFINITY)
                ++numRanges;
        }
    }

    ExpandedProblem(Problem p, VariableMap auxVars, ConstraintMap auxCons, boolean preserveOrder) {
        Problem.Instance pi = p.expand();

        // First construct a list of variables containing only original variables, then add the aux variables.
        // In a permuted list the continuous variables and aux variables come first, followed by
        // general integer and then binary variables.
        List<Variable> unorderedVars = pi.variables();
        int numVars = unorderedVars.size() + auxVars.size();
        vars = new Variable[numVars];
        ProblemMap map = p.map();
        if (!preserveOrder && !map.getBooleanOption("relax_integrality") &&
                (map.getIntOption("nl_permute") & PERMUTE_VARS) != 0) {
            // Add non-binary and non-integer vars to the list first.
            int varIndex = 0;
            for (Variable v : unorderedVars) {
                Integrality type = v.map().getType();
                if (type == Integrality.CONTINUOUS) {
                    v.setIndex(varIndex);
                    vars[varIndex++] = v;
                } else if (type == Integrality.BINARY) {
                    ++numBinaries;
                } else {
                    ++numIntegers;
                }
            }
            varIndex = copy(auxVars, vars, varIndex);
            if (numBinaries != 0 || numIntegers != 0) {
                int binIndex = varIndex + numIntegers;
                for (Variable v : unorderedVars) {
                    Integrality type = v.map().getType();
                    if (type != Integrality.CONTINUOUS) { // Already added above.
                        if (type == Integrality.BINARY) {
                            v.setIndex(binIndex);
                            vars[binIndex++] = v;
                        } else {
                            v.setIndex(varIndex);
                            vars[varIndex++] = v;
                        }
                    }
                }
            }
        } else {
            // Preserve original order of variables.
            vars = unorderedVars.toArray(vars);
            copy(auxVars, vars, unorderedVars.size());
        }
        // Allocated after indexing, since extractInfo counts by the final variable positions; only
        // constraint terms are counted into it, while objective terms only add to numObjNonzeros.
        numVarLinearTerms = new int[numVars];

        NonlinearVariableCounter nvc = new NonlinearVariableCounter(numVars);
        List<Objective> objList = pi.objectives();
        for (Objective obj : objList) {
            Expr nonlinear = obj.getNonlinear();
            if (nonlinear != null) {
                ++numNonlinearObjs;
                nonlinear.accept(nvc);
            }
            List<LinearTerm> linear = obj.getLinear();
            if (linear != null) {
                numObjNonzeros += linear.size();
            }
        }
        objs = objList.toArray(new Objective[objList.size()]);
        // The counter has seen only objectives at this point, so this snapshot is the number of
        // distinct nonlinear variables in objectives.
        numObjNonlinearVars = nvc.numNonlinearVars();

        // Extract constraint information.
        for (ConstraintMap cons : p.constraints()) {
            extractInfo(cons, nvc);
        }
        extractInfo(auxCons, nvc);

        // Construct a computed constraint array.
        List<Constraint> unorderedCons = pi.constraints();
        cons = new Constraint[unorderedCons.size() + auxCons.size()];
        // Nonlinear constraints are placed before linear ones.
        if (!preserveOrder && numNonlinearCons != 0 && (map.getIntOption("nl_permute") & PERMUTE_CONS) != 0) {
            int nlIndex = 0, linearIndex = numNonlinearCons;
            for (Constraint con : unorderedCons) {
                // Nonlinear constraints fill slots from 0 and linear ones start at
                // numNonlinearCons, which relies on that count from extractInfo being the size of
                // the first block.
                cons[con.isNonlinear() ? nlIndex++ : linearIndex++] = con;
            }
            for (Map.Entry<Object, Constraint> entry : auxCons.entrySet()) {
                Constraint con = entry.getValue();
                cons[con.isNonlinear() ? nlIndex++ : linearIndex++] = con;
            }
        } else {
            // Preserve original order of constraints.
            unorderedCons.toArray(cons);
            int conIndex = unorderedCons.size();
            for (Map.Entry<Object, Constraint> entry : auxCons.entrySet()) {
                cons[conIndex++] = entry.getValue();
            }
        }
        numNonlinearVars = nvc.numNonlinearVars();
        // Counts variables that appear nonlinearly in constraints but not in objectives:
        // objectives using x and y and constraints using y and z give 3 in total, 2 in objectives
        // and 1 here.
        numConNonlinearVars = numNonlinearVars - numObjNonlinearVars;
    }

    Variable[] getVariables() { return vars; }

    Objective[] getObjectives() { return objs; }

    Constraint[] getConstraints() { return cons; }

    int[] numVarLinearTerms() { return numVarLinearTerms; }

    int numBinaries() { return numBinaries; }

    int numIntegers() { return numIntegers; }

    int numRanges() { return numRanges; }

    int numEquations() { return numEquations; }

    int numNonlinearVars() { return numNonlinearVars; }

    int numNonlinearCons() { return numNonlinearCons; }

    int numNonlinearObjs() { return numNonlinearObjs; }

    int numConNonzeros() { return numConNonzeros; }

    int numObjNonzeros() { return numObjNonzeros; }

    // Number of nonlinear variables in constraints.
    int numConNonlinearVars() { return numConNonlinearVars; }

    // Number of nonlinear variables in objectives.
    int numObjNonlinearVars() { return numObjNonlinearVars; }

    // Bits of the nl_permute option.
    private final static int PERMUTE_CONS = 1;
    private final static int PERMUTE_VARS = 2;
}
