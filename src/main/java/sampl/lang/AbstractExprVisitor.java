/*
 * Base visitor whose defaults walk each child expression and ignore leaves, so a subclass such as
 * the one in DiscreteRV.find overrides just the case it seeks.
 */
package sampl.lang;

/** Visits every subexpression; subclasses override what they look for. */
public abstract class AbstractExprVisitor implements ExprVisitor {
    @Override public void visit(Variable v) {}
    @Override public void visit(Number n) {}
    @Override public void visit(BinaryExpr e) {
        e.getLHS().accept(this);
        e.getRHS().accept(this);
    }
    @Override public void visit(WeightedSum e) {
        for (int i = 0, n = e.size(); i < n; i++)
            e.getExpr(i).accept(this);
    }
    /**
     * Breakpoints and slopes are plain numbers, so only the variable is visited.
     */
    @Override public void visit(PiecewiseLinear e) { e.getVariable().accept(this); }
    @Override public void visit(CallExpr e) { e.getArg().accept(this); }
    @Override public void visit(DiscreteRV e) {}
    @Override public void visit(SymmetricRV e) {}
}
