/*
 * An if statement: a condition, a then statement and an else statement. Each branch is a Node, so
 * a block or any single statement fits.
 */
package sampl.ast;

public final class IfStmt extends Stmt {
	private final Expr condition;
	private final Node thenStmt, elseStmt;

	public IfStmt(Expr condition, Node thenStmt, Node elseStmt) {
		this.condition = condition;
		this.thenStmt = thenStmt;
		this.elseStmt = elseStmt;
	}

	public Expr getCondition() { return condition; }
	public Node getThen() { return thenStmt; }
	public Node getElse() { return elseStmt; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
