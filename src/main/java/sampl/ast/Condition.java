package sampl.ast;

/** A {@code while c} or {@code until c} of a repeat statement. */
public final class Condition {
	public final Expr expr;
	public final boolean until;

	public Condition(Expr expr, boolean until) {
		this.expr = expr;
		this.until = until;
	}
}
