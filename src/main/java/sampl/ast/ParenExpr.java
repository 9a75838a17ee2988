/*
 * Parenthesised items, either one grouped expression or a tuple, printed back with their
 * parentheses.
 */
package sampl.ast;

import java.util.List;

/** {@code (e)} with one item, a tuple {@code (a, b)} with several. */
public final class ParenExpr extends Expr {
	private final List<Expr> items;

	public ParenExpr(List<Expr> items) { this.items = items; }

	public List<Expr> getItems() { return items; }
	public int getNumItems() { return items.size(); }
	public Expr getItem(int i) { return items.get(i); }

	/**
	 * Only a single item passes its target through, so "(p)" names what "p" names. A tuple such as
	 * "(i, j)" names nothing and gives null.
	 */
	@Override
	public Referable getTarget() { return items.size() == 1 ? items.get(0).getTarget() : null; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		sb.append('(');
		formatList(sb, items);
		sb.append(')');
	}
}
