/*
 * A statement holding nothing, dispatched to its own visit overload.
 */
package sampl.ast;

public final class EmptyStmt extends Stmt {
	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
