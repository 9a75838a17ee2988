package sampl.ast;

/** {@code break;} or {@code continue;} of the innermost enclosing loop. */
public final class JumpStmt extends Stmt {
	private final boolean isBreak;
	private final LoopContext target;

	public JumpStmt(boolean isBreak, LoopContext target) {
		this.isBreak = isBreak;
		this.target = target;
	}

	public boolean isBreak() { return isBreak; }
	/** Null outside any loop. */
	public LoopContext getTarget() { return target; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
