package sampl.parser;

import sampl.Source;
import sampl.ast.Node;

/** What the parser hands each complete top-level construct to. */
public interface Action {
	/**
	 * A declaration, statement or data statement, handed over as soon as its final ';' (or, for
	 * compound statements, its closing brace) is read.
	 */
	void onItem(Node item);

	/**
	 * The file of {@code model f;} or {@code data f;}; null when it cannot be opened (the parser
	 * then reports the error at the statement's position).
	 */
	Source openSource(String filename);
}
