/*
 * Holds the lower and upper bound expressions of an uncertainty attribute and prints them back.
 */
package sampl.ast;

/** The robust attribute {@code ~ [lower, upper]} of an uncertain parameter. */
public final class DistAttr extends Attr {
	private final Expr lower, upper;

	public DistAttr(Expr lower, Expr upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public Expr getLower() { return lower; }
	public Expr getUpper() { return upper; }

	@Override
	public void accept(AttrVisitor v) { v.visit(this); }

	/**
	 * Bounds 0 and 5 print as "~ [0, 5]". Both bounds are dereferenced, so neither may be null
	 * here.
	 */
	@Override
	public void format(StringBuilder sb) {
		sb.append("~ [");
		lower.format(sb);
		sb.append(", ");
		upper.format(sb);
		sb.append(']');
	}
}
