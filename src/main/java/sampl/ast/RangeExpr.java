/*
 * Holds the start, end and optional step of a range, and prints it back as source text.
 */
package sampl.ast;

/** {@code a .. b [by c]} */
public final class RangeExpr extends Expr {
	private final Expr lhs, rhs, by;

	public RangeExpr(Expr lhs, Expr rhs, Expr by) {
		this.lhs = lhs;
		this.rhs = rhs;
		this.by = by;
	}

	public Expr getLHS() { return lhs; }
	public Expr getRHS() { return rhs; }
	public Expr getBy() { return by; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	/**
	 * The "by" part is printed only when a step is given: start 1, end 10 and step 2 give "1 .. 10
	 * by 2".
	 */
	@Override
	public void format(StringBuilder sb) {
		lhs.format(sb);
		sb.append(" .. ");
		rhs.format(sb);
		if (by != null) {
			sb.append(" by ");
			by.format(sb);
		}
	}
}
