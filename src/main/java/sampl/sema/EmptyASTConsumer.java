package sampl.sema;

import sampl.ast.Node;

/** Takes every item and does nothing with it (the noCodegen option). */
public class EmptyASTConsumer implements ASTConsumer {
	@Override
	public void onItem(Node item) {}

	@Override
	public void onSourcesEnd() {}
}
