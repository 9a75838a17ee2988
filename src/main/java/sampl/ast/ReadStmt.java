/*
 * Holds a parsed read statement: an optional indexing, the lvalue expressions to fill in the order
 * given, and the expression after < that names the file.
 */
package sampl.ast;

import java.util.List;

/** {@code read [{indexing}:] lvalue, ... [< f];} */
public final class ReadStmt extends Stmt {
	private final Indexing indexing;
	private final List<Expr> args;
	private final Expr filename;

	public ReadStmt(Indexing indexing, List<Expr> args, Expr filename) {
		this.indexing = indexing;
		this.args = args;
		this.filename = filename;
	}

	public Indexing getIndexing() { return indexing; }
	public List<Expr> getArgs() { return args; }
	public Expr getFilename() { return filename; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
