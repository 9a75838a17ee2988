package sampl.ast;

/** {@code lb <= e <= ub} (or {@code ub >= e >= lb}, kept as lower and upper). */
public final class DoubleInequalityExpr extends Expr {
	private final Expr lower, expr, upper;

	public DoubleInequalityExpr(Expr lower, Expr expr, Expr upper) {
		this.lower = lower;
		this.expr = expr;
		this.upper = upper;
	}

	public Expr getLower() { return lower; }
	public Expr getExpr() { return expr; }
	public Expr getUpper() { return upper; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		lower.format(sb);
		sb.append(" <= ");
		expr.format(sb);
		sb.append(" <= ");
		upper.format(sb);
	}
}
