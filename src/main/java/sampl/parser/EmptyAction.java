package sampl.parser;

import java.io.IOException;

import sampl.Source;
import sampl.ast.Node;

/** Takes every item and keeps nothing; files open relative to the working folder. */
public class EmptyAction implements Action {
	@Override
	public void onItem(Node item) {}

	@Override
	public Source openSource(String filename) {
		try {
			return Source.newFileSource(filename);
		} catch (IOException e) {
			return null;
		}
	}
}
