/*
 * An objective declaration: its name, optional indexing, direction and expression. It takes no
 * attributes and reports "ObjectiveMap" as its class name.
 */
package sampl.ast;

/** {@code minimize|maximize N [{indexing}]: e;} */
public final class ObjectiveDecl extends Decl {
	private final boolean maximize;
	private final Expr expr;

	public ObjectiveDecl(String name, Indexing indexing, boolean maximize, Expr expr) {
		super(name, indexing, null);
		this.maximize = maximize;
		this.expr = expr;
	}

	/**
	 * True for maximize, false for minimize.
	 */
	public boolean isMaximize() { return maximize; }
	public Expr getExpr() { return expr; }
	public String getClassName() { return "ObjectiveMap"; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
