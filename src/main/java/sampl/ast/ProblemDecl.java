package sampl.ast;

import java.util.ArrayList;
import java.util.List;

/** {@code problem N [{indexing}] [: item, ...];} */
public final class ProblemDecl extends Decl {
	private final List<Reference> itemRefs;

	public ProblemDecl(String name, Indexing indexing, List<Reference> itemRefs) {
		super(name, indexing, null);
		this.itemRefs = itemRefs;
	}

	public List<Reference> getItemRefs() { return itemRefs; }

	/** The declarations the items name, once Sema has bound them. */
	public List<Decl> getItems() {
		List<Decl> items = new ArrayList<Decl>(itemRefs.size());
		for (Reference ref : itemRefs)
			items.add((Decl) ref.getTarget());
		return items;
	}

	public String getClassName() { return "ProblemMap"; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
