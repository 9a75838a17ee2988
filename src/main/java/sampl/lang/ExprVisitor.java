/*
 * Double dispatch over the runtime expression classes; each accept calls the matching visit.
 */
package sampl.lang;

public interface ExprVisitor {
    void visit(Variable v);
    void visit(Number n);
    void visit(BinaryExpr e);
    void visit(WeightedSum e);
    void visit(PiecewiseLinear e);
    void visit(CallExpr e);
    void visit(DiscreteRV e);
    void visit(SymmetricRV e);
}
