/*
 * Holds a subscripted name such as x[i, j], with its subscript expressions in order and the
 * declaration bound to it once set, and prints it back as name[subscripts].
 */
package sampl.ast;

import java.util.List;

/** {@code x[i, j]} */
public final class SubscriptExpr extends Expr {
	private final String name;
	private final List<Expr> subscripts;
	private Decl target;

	public SubscriptExpr(String name, List<Expr> subscripts) {
		this.name = name;
		this.subscripts = subscripts;
	}

	public String getName() { return name; }
	public List<Expr> getSubscripts() { return subscripts; }
	public int getNumSubscripts() { return subscripts.size(); }
	public void setTarget(Decl target) { this.target = target; }

	/**
	 * The target is typed Decl rather than the wider Referable a Reference holds, so a subscript
	 * binds only to a declaration.
	 */
	@Override
	public Decl getTarget() { return target; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		sb.append(name).append('[');
		formatList(sb, subscripts);
		sb.append(']');
	}
}
