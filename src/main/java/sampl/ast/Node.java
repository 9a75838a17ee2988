/*
 * Every tree node keeps the source name, line and column given to setPosition. Each node can also
 * print itself as source text. toString builds on each subclass's format, and formatList joins
 * child nodes for subclasses that print lists.
 */
package sampl.ast;

/** Base of all syntax tree nodes; holds the source position for diagnostics. */
public abstract class Node {
	private String sourceName;
	/**
	 * Both are zero, and sourceName null, until setPosition is called.
	 */
	private int line, column;

	public void setPosition(String sourceName, int line, int column) {
		this.sourceName = sourceName;
		this.line = line;
		this.column = column;
	}

	/**
	 * Copies another node's position, for a node that should report the same place.
	 */
	public void setPosition(Node other) {
		setPosition(other.sourceName, other.line, other.column);
	}

	public String getSourceName() { return sourceName; }
	public int getLine() { return line; }
	public int getColumn() { return column; }

	public abstract void accept(ASTVisitor v);

	/** Appends the node as source text. */
	public abstract void format(StringBuilder sb);

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		format(sb);
		return sb.toString();
	}

	/**
	 * Puts ", " only between items: a, b and c give "a, b, c". An empty list appends nothing.
	 */
	static void formatList(StringBuilder sb, java.util.List<? extends Node> items) {
		for (int i = 0; i < items.size(); ++i) {
			if (i != 0)
				sb.append(", ");
			items.get(i).format(sb);
		}
	}
}
