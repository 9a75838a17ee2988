/*
 * Holds the three parts of an if-then-else expression and prints them back as source text.
 */
package sampl.ast;

/** {@code if c then a [else b]} */
public final class ConditionalExpr extends Expr {
	private final Expr condition, thenExpr, elseExpr;

	public ConditionalExpr(Expr condition, Expr thenExpr, Expr elseExpr) {
		this.condition = condition;
		this.thenExpr = thenExpr;
		this.elseExpr = elseExpr;
	}

	public Expr getCondition() { return condition; }
	public Expr getThen() { return thenExpr; }
	/** Null when there is no else part. */
	public Expr getElse() { return elseExpr; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	/**
	 * The else branch is printed only when present. For example, condition "x > 0" with then part
	 * 1 and no else gives "if x > 0 then 1".
	 */
	@Override
	public void format(StringBuilder sb) {
		sb.append("if ");
		condition.format(sb);
		sb.append(" then ");
		thenExpr.format(sb);
		if (elseExpr != null) {
			sb.append(" else ");
			elseExpr.format(sb);
		}
	}
}
