/*
 * Holds a brace-enclosed set literal of member expressions and prints it back as those members
 * between braces, using the shared list formatter.
 */
package sampl.ast;

import java.util.List;

/** {@code {a, b, c}} */
public final class SetLiteral extends Expr {
	private final List<Expr> members;

	public SetLiteral(List<Expr> members) { this.members = members; }

	public List<Expr> getMembers() { return members; }
	public int getNumMembers() { return members.size(); }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		sb.append('{');
		formatList(sb, members);
		sb.append('}');
	}
}
