/*
 * A declaration with the fixed name "check" and no attributes. It holds the condition to test over
 * its optional indexing.
 */
package sampl.ast;

/** {@code check [{indexing}]: cond;} */
public final class CheckDecl extends Decl {
	private final Expr condition;

	public CheckDecl(Indexing indexing, Expr condition) {
		super("check", indexing, null);
		this.condition = condition;
	}

	public Expr getCondition() { return condition; }
	/**
	 * Null, whereas the constraint, objective and problem declarations return a class name.
	 */
	public String getClassName() { return null; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	/**
	 * Prints only the condition, without the name or the indexing.
	 */
	@Override
	public void format(StringBuilder sb) { condition.format(sb); }
}
