/*
 * Declares a tree from its name and a kind word, with no indexing or attributes; its runtime class
 * is Tree.
 */
package sampl.ast;

/** {@code tree T := twostage;} */
public final class TreeDecl extends Decl {
	private final String kind;

	public TreeDecl(String name, String kind) {
		super(name, null, null);
		this.kind = kind;
	}

	public String getKind() { return kind; }
	public String getClassName() { return "Tree"; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
