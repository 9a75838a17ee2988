package sampl.ast;

/** A name; Sema binds it to a declaration or an index dummy. */
public final class Reference extends Expr {
	private final String name;
	private Referable target;

	public Reference(String name) { this.name = name; }

	public String getName() { return name; }
	public void setTarget(Referable target) { this.target = target; }

	@Override
	public Referable getTarget() { return target; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) { sb.append(name); }
}
