package sampl.ast;

import java.util.List;

/**
 * Data mode {@code set S [key] := members;}. The key (null for a scalar set) and the members are
 * values: Double, String or sampl.Tuple, grouped by the declared dimension.
 */
public final class SetDataStmt extends Stmt {
	private final String name;
	private final Object key;
	private final List<Object> members;

	public SetDataStmt(String name, Object key, List<Object> members) {
		this.name = name;
		this.key = key;
		this.members = members;
	}

	public String getName() { return name; }
	public Object getKey() { return key; }
	public List<Object> getMembers() { return members; }

	/** Data statements are compiled by the AST compiler itself, not through the visitor. */
	@Override
	public void accept(ASTVisitor v) {}
}
