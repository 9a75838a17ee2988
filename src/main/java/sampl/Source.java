/*
 * Pairs a name with a Reader over the text. The Reader is built either from a file on disk or from
 * a string in memory.
 */
package sampl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/** Named text for the parser. */
public class Source {
	private final String name;
	private final Reader reader;

	public Source(String name, Reader reader) {
		this.name = name;
		this.reader = reader;
	}

	/**
	 * The file name also serves as the source name. An unreadable or missing file throws from
	 * FileReader here, before any text is read.
	 */
	public static Source newFileSource(String filename) throws IOException {
		return new Source(filename, new BufferedReader(new FileReader(filename)));
	}

	/**
	 * No I/O happens here, so unlike newFileSource this declares no exception.
	 */
	public static Source newStringSource(String name, String text) {
		return new Source(name, new StringReader(text));
	}

	public String getName() { return name; }
	public Reader getReader() { return reader; }
}
