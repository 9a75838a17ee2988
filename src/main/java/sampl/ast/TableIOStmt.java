package sampl.ast;

/** {@code read table T;} or {@code write table T;} */
public final class TableIOStmt extends Stmt {
	private final Expr reference;
	private final boolean write;

	public TableIOStmt(Expr reference, boolean write) {
		this.reference = reference;
		this.write = write;
	}

	public Expr getReference() { return reference; }
	public boolean isWrite() { return write; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
