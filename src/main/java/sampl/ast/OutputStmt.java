/*
 * Holds one output command: its kind, an optional indexing, the argument expressions and an
 * optional target file. The appending flag tells a ">>" target from a ">" one. Code generation
 * reads these through the getters after visiting the statement.
 */
package sampl.ast;

import java.util.List;

/** display, print, printf, expand and xref, with an optional {@code > f} or {@code >> f}. */
public final class OutputStmt extends Stmt {
	public enum Kind { DISPLAY, PRINT, PRINTF, EXPAND, XREF }

	private final Kind kind;
	private final Indexing indexing;
	private final List<Expr> args;
	private final Expr filename;
	/**
	 * True for ">>", which adds to the file; false for ">".
	 */
	private final boolean appending;

	public OutputStmt(Kind kind, Indexing indexing, List<Expr> args, Expr filename, boolean appending) {
		this.kind = kind;
		this.indexing = indexing;
		this.args = args;
		this.filename = filename;
		this.appending = appending;
	}

	public Kind getKind() { return kind; }
	public Indexing getIndexing() { return indexing; }
	public List<Expr> getArgs() { return args; }
	public Expr getFilename() { return filename; }
	public boolean isAppending() { return appending; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
