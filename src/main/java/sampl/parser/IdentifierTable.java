/*
 * Maps names to declarations, lower-casing every name first when ignoreCase is set, so that get,
 * put and remove all use the same key.
 */
package sampl.parser;

import java.util.HashMap;
import java.util.Map;

import sampl.ast.Decl;

/** The declarations one translator shares across its sources; Sema fills it. */
public final class IdentifierTable {
	private final boolean ignoreCase;
	private final Map<String, Decl> decls = new HashMap<>();

	public IdentifierTable(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	private String key(String name) {
		// With ignoreCase set, "Cost" and "cost" share one entry, and a later put replaces the
		// earlier one.
		return ignoreCase ? name.toLowerCase() : name;
	}

	public Decl get(String name) { return decls.get(key(name)); }
	public void put(String name, Decl decl) { decls.put(key(name), decl); }
	public void remove(String name) { decls.remove(key(name)); }
	public void clear() { decls.clear(); }
}
