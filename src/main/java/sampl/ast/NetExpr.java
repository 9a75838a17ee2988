package sampl.ast;

/** A network expression; the language has no syntax that makes one. */
public final class NetExpr extends Expr {
	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {}
}
