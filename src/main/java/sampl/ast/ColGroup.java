package sampl.ast;

/** A data column of a table: an expression with an optional column name ({@code e ~ name}). */
public final class ColGroup extends Node {
	private final Expr expr;
	private final String colName;

	public ColGroup(Expr expr, String colName) {
		this.expr = expr;
		this.colName = colName;
	}

	public Expr getExpr() { return expr; }

	/** The column name: the one given, or the expression's text. */
	public String getColName() { return colName != null ? colName : expr.toString(); }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		expr.format(sb);
		if (colName != null)
			sb.append(" ~ ").append(colName);
	}
}
