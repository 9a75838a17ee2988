package sampl.ast;

/** {@code check;} runs every check declaration. */
public final class CheckStmt extends Stmt {
	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
