package sampl.ast;

/** An argument iterated over an indexing, e.g. {@code {i in I} p[i]} in display. */
public final class IndexedExpr extends Expr {
	private final Indexing indexing;
	private final Expr arg;

	public IndexedExpr(Indexing indexing, Expr arg) {
		this.indexing = indexing;
		this.arg = arg;
	}

	public Indexing getIndexing() { return indexing; }
	public Expr getArg() { return arg; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		indexing.format(sb);
		sb.append(' ');
		arg.format(sb);
	}
}
