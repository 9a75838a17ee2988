package sampl.parser;

import java.io.IOException;

import sampl.Source;
import sampl.ast.CheckDecl;
import sampl.ast.Decl;
import sampl.ast.Node;

/**
 * Keeps only the declarations, which the parser needs for the dimensions in data statements;
 * files open relative to the working folder.
 */
public class EmptyAction implements Action {
	private final IdentifierTable ids;

	public EmptyAction(IdentifierTable ids) {
		this.ids = ids;
	}

	@Override
	public void onItem(Node item) {
		if (item instanceof Decl d && !(d instanceof CheckDecl))
			ids.put(d.getName(), d);
	}

	@Override
	public Source openSource(String filename) {
		try {
			return Source.newFileSource(filename);
		} catch (IOException e) {
			return null;
		}
	}
}
