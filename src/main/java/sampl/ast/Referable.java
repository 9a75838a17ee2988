package sampl.ast;

import sampl.types.Type;

/** What a name can refer to: a declaration or an index dummy. */
public interface Referable {
	String getName();
	/** The runtime class name under sampl/lang, e.g. "Parameter". */
	String getClassName();
	Indexing getIndexing();
	Type getType();
}
