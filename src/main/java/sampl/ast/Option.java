package sampl.ast;

/** One {@code [P.]name [value]} of an option statement. */
public final class Option extends Node {
	private final Reference problem;
	private final String name;
	private final Expr value;

	public Option(Reference problem, String name, Expr value) {
		this.problem = problem;
		this.name = name;
		this.value = value;
	}

	public Reference getProblem() { return problem; }
	/** The problem declaration named before the dot, or null. */
	public Decl getDecl() { return problem != null ? (Decl) problem.getTarget() : null; }
	public String getName() { return name; }
	/** Null when the option is only shown. */
	public Expr getValue() { return value; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) { sb.append(name); }
}
