package sampl.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * Data mode {@code param} statements in all their forms, reduced to entries that give the
 * parameter at an index of getNames() a value (Double or String) under a key (null for a scalar,
 * else Double, String or sampl.Tuple). Missing values ({@code .}) make no entry.
 */
public final class ParamDataStmt extends Stmt {
	public static final class Entry {
		public final Object key;
		public final int index;
		public final Object value;

		public Entry(Object key, int index, Object value) {
			this.key = key;
			this.index = index;
			this.value = value;
		}
	}

	private final List<String> names;
	private final Object defaultValue;
	private final List<Entry> entries = new ArrayList<Entry>();

	public ParamDataStmt(List<String> names, Object defaultValue) {
		this.names = names;
		this.defaultValue = defaultValue;
	}

	public List<String> getNames() { return names; }
	/** The {@code default v} value, or null. */
	public Object getDefault() { return defaultValue; }
	public List<Entry> getEntries() { return entries; }
	public void add(Object key, int index, Object value) { entries.add(new Entry(key, index, value)); }

	@Override
	public void accept(ASTVisitor v) {}
}
