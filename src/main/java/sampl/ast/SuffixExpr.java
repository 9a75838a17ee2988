/*
 * Holds a suffix access on a referenced expression and prints it as that expression, a dot and the
 * suffix name.
 */
package sampl.ast;

/** {@code x.lb}, {@code x[i].dual} */
public final class SuffixExpr extends Expr {
	private final Expr reference;
	private final Suffix suffix;

	public SuffixExpr(Expr reference, Suffix suffix) {
		this.reference = reference;
		this.suffix = suffix;
	}

	public Expr getReference() { return reference; }
	public Suffix getSuffix() { return suffix; }

	/**
	 * Has no target of its own and reads through to the referenced expression, so x[i].dual binds
	 * wherever x[i] does.
	 */
	@Override
	public Referable getTarget() { return reference.getTarget(); }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		reference.format(sb);
		sb.append('.').append(suffix.getName());
	}
}
