package sampl.ast;

import java.util.List;

/**
 * {@code table N [{indexing}] IN|OUT|INOUT ["string" ...]: [S <-|->] [k, ...], col, ...;} The
 * key names are dummies that the data columns may use.
 */
public final class TableDecl extends Decl {
	public enum Direction { IN, OUT, INOUT }

	private final Direction direction;
	private final List<Expr> strings;
	private final Expr keySet;
	private final boolean keySetIn;
	private final List<IndexDef> keys;
	private final List<ColGroup> columns;

	public TableDecl(String name, Indexing indexing, Direction direction, List<Expr> strings,
			Expr keySet, boolean keySetIn, List<IndexDef> keys, List<ColGroup> columns) {
		super(name, indexing, null);
		this.direction = direction;
		this.strings = strings;
		this.keySet = keySet;
		this.keySetIn = keySetIn;
		this.keys = keys;
		this.columns = columns;
	}

	public Direction getDirection() { return direction; }
	public List<Expr> getStrings() { return strings; }
	/** The set before {@code <-} or {@code ->}, or null. */
	public Expr getKeySet() { return keySet; }
	/** True for {@code S <-} (the set is read), false for {@code S ->}. */
	public boolean isKeySetIn() { return keySetIn; }
	public List<IndexDef> getKeys() { return keys; }
	public List<ColGroup> getColumns() { return columns; }
	public String getClassName() { return "TableMap"; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
