package sampl.ast;

/** An index dummy introduced by an indexing, e.g. i in {i in I}. */
public final class IndexDef extends Expr implements Referable {
	private final String name;
	private int varIndex;

	public IndexDef(String name) { this.name = name; }

	public String getName() { return name; }
	public String getClassName() { return null; }
	public Indexing getIndexing() { return null; }
	/** The local slot holding the dummy's value; set while the indexing is emitted. */
	public int getVarIndex() { return varIndex; }
	public void setVarIndex(int varIndex) { this.varIndex = varIndex; }

	@Override
	public Referable getTarget() { return this; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) { sb.append(name); }
}
