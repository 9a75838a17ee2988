package sampl.sema;

import sampl.ast.Node;

/** Receives each checked top-level item from Sema. */
public interface ASTConsumer {
	/** A declaration, statement or data statement without errors, at once. */
	void onItem(Node item);

	/** Called once after the last source. */
	void onSourcesEnd();
}
