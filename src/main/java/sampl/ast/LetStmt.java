/*
 * Holds the target expression, the value expression assigned to it, and an optional indexing for
 * the assignment.
 */
package sampl.ast;

/** {@code let [{indexing}] lvalue := e;} */
public final class LetStmt extends Stmt {
	private final Indexing indexing;
	private final Expr lhs, rhs;

	public LetStmt(Indexing indexing, Expr lhs, Expr rhs) {
		this.indexing = indexing;
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public Indexing getIndexing() { return indexing; }
	public Expr getLHS() { return lhs; }
	public Expr getRHS() { return rhs; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
