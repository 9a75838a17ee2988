/*
 * A block of statements, held as Nodes in source order and visited as one statement.
 */
package sampl.ast;

import java.util.List;

public final class CompoundStmt extends Stmt {
	private final List<Node> stmts;

	public CompoundStmt(List<Node> stmts) { this.stmts = stmts; }

	public List<Node> getStmts() { return stmts; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
