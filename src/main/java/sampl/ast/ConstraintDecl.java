package sampl.ast;

/**
 * {@code [robust] subject to N [{indexing}]: e;} where e is a BinaryExpr of kind LE, GE or EQ, or
 * a DoubleInequalityExpr.
 */
public final class ConstraintDecl extends Decl {
	private final Expr expr;
	private final boolean robust;

	public ConstraintDecl(String name, Indexing indexing, Expr expr, boolean robust) {
		super(name, indexing, null);
		this.expr = expr;
		this.robust = robust;
	}

	public Expr getExpr() { return expr; }
	public boolean isRobust() { return robust; }
	public String getClassName() { return "ConstraintMap"; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
