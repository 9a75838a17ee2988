/*
 * An expression that also reports its own current value through val().
 */
package sampl.lang;

public interface IVariable extends Expr {
    double val();
}
