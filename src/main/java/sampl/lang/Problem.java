package sampl.lang;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A problem: the variable, objective and constraint maps it is made of. */
public final class Problem extends MapItem<ProblemMap> {
    private final List<VariableMap> variables = new ArrayList<>();
    private final List<ObjectiveMap> objectives = new ArrayList<>();
    private final List<ConstraintMap> constraints = new ArrayList<>();
    private Parameter probabilities;

    /** The problem's maps expanded into their items, in declaration and key order. */
    public static final class Instance {
        private final List<Variable> variables = new ArrayList<>();
        private final List<Objective> objectives = new ArrayList<>();
        private final List<Constraint> constraints = new ArrayList<>();

        public List<Variable> variables() { return variables; }
        public List<Objective> objectives() { return objectives; }
        public List<Constraint> constraints() { return constraints; }
    }

    Problem(ProblemMap map, Object key) {
        super(map, key);
    }

    public void add(VariableMap m) {
        if (!variables.contains(m))
            variables.add(m);
        invalidate();
    }

    public void add(ObjectiveMap m) {
        if (!objectives.contains(m))
            objectives.add(m);
        invalidate();
    }

    public void add(ConstraintMap m) {
        if (!constraints.contains(m))
            constraints.add(m);
        invalidate();
    }

    public List<ObjectiveMap> objectives() { return objectives; }

    public List<ConstraintMap> constraints() { return constraints; }

    public Parameter probabilities() { return probabilities; }

    public void setProbabilities(Parameter p) { probabilities = p; }

    /**
     * Variables are numbered in the order listed, then the unlisted ones that the objectives and
     * constraints use, in the order met; writers may renumber them.
     */
    public Instance expand() {
        Instance pi = new Instance();
        for (VariableMap m : variables) {
            m.expand();
            for (Map.Entry<Object, Variable> e : m.entrySet()) {
                e.getValue().setIndex(pi.variables.size());
                pi.variables.add(e.getValue());
            }
        }
        for (ObjectiveMap m : objectives)
            for (Map.Entry<Object, Objective> e : m.entrySet())
                pi.objectives.add(e.getValue());
        for (ConstraintMap m : constraints)
            for (Map.Entry<Object, Constraint> e : m.entrySet())
                pi.constraints.add(e.getValue());
        Set<Variable> listed = new HashSet<>(pi.variables);
        SAMPL s = map().sampl();
        AbstractExprVisitor unlisted = new AbstractExprVisitor() {
            @Override public void visit(Variable v) {
                // A solver connection's auxiliary columns are no entity; the writers add them.
                if (s.getEntity(v.map().name()) == v.map() && listed.add(v)) {
                    v.setIndex(pi.variables.size());
                    pi.variables.add(v);
                }
            }
        };
        List<MapItemWithExpr<?>> rows = new ArrayList<>(pi.objectives);
        rows.addAll(pi.constraints);
        for (MapItemWithExpr<?> row : rows) {
            if (row.getLinear() != null)
                for (LinearTerm t : row.getLinear())
                    unlisted.visit(t.getVariable());
            if (row.getNonlinear() != null)
                row.getNonlinear().accept(unlisted);
        }
        return pi;
    }

    /** The problem changed: the predefined entities that describe it are recomputed on next use. */
    public void invalidate() {
        SAMPL s = map().sampl();
        for (Entity<?> e : new Entity<?>[] {s._nvars, s._var, s._varname, s._nobjs, s._obj,
                s._objname, s._ncons, s._con, s._conname})
            if (e != null)
                e.invalidate();
    }
}
