package sampl.lang;

/** Base of the runtime expression classes; prints as the expression text. */
public abstract class AbstractExpr implements Expr {
    @Override
    public String toString() {
        return ExprPrinter.toString(this);
    }
}
