package sampl.ast;

public final class ForStmt extends Stmt {
	private final Indexing indexing;
	private final LoopContext context;
	private Node body;

	/** The body is set after it is parsed, so that jumps inside it can name the context. */
	public ForStmt(Indexing indexing, LoopContext context) {
		this.indexing = indexing;
		this.context = context;
	}

	public Indexing getIndexing() { return indexing; }
	public LoopContext getContext() { return context; }
	public Node getBody() { return body; }
	public void setBody(Node body) { this.body = body; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
