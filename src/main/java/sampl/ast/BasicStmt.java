package sampl.ast;

/** Commands with at most one argument and an output file: model, data, reset, shell, ... */
public final class BasicStmt extends Stmt {
	public enum Kind { MODEL, DATA, RESET, SHELL, SOLUTION, SOLVE, WRITE, PROBLEM }

	private final Kind kind;
	private final Expr arg;
	private final Expr filename;

	public BasicStmt(Kind kind, Expr arg, Expr filename) {
		this.kind = kind;
		this.arg = arg;
		this.filename = filename;
	}

	public Kind getKind() { return kind; }
	/** Null when the command has no argument. */
	public Expr getArg() { return arg; }
	/** The {@code > f} of solve, or null. */
	public Expr getFilename() { return filename; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
