package sampl;

/** A message about a place in a source; a line or column of 0 means unknown. */
public class Diagnostic {
	private final String sourceName;
	private final int lineNumber;
	private final int columnNumber;
	private final String message;

	public Diagnostic(String sourceName, int lineNumber, int columnNumber, String message) {
		this.sourceName = sourceName;
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
		this.message = message;
	}

	public String getSourceName() { return sourceName; }
	public int getLineNumber() { return lineNumber; }
	public int getColumnNumber() { return columnNumber; }
	public String getMessage() { return message; }
}
