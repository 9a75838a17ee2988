/*
 * Common base of named declarations: a name, an optional indexing, an attribute list, and a Type
 * assigned later through setType.
 */
package sampl.ast;

import java.util.Collections;
import java.util.List;

import sampl.types.Type;

public abstract class Decl extends Node implements Referable {
	private final String name;
	private final Indexing indexing;
	private final List<Attr> attrs;
	/**
	 * Null until setType is called.
	 */
	private Type type;

	/**
	 * A null attrs becomes an immutable empty list, so getAttrs never returns null and callers can
	 * loop without checks. Adding to that list would throw UnsupportedOperationException.
	 */
	protected Decl(String name, Indexing indexing, List<Attr> attrs) {
		this.name = name;
		this.indexing = indexing;
		this.attrs = attrs != null ? attrs : Collections.<Attr>emptyList();
	}

	public String getName() { return name; }
	public Indexing getIndexing() { return indexing; }
	public List<Attr> getAttrs() { return attrs; }
	/** The value type for a scalar declaration, a MapType for an indexed one. */
	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }

	/**
	 * Only the name is printed, so a declaration shows in source text as a reference to it.
	 */
	@Override
	public void format(StringBuilder sb) { sb.append(name); }
}
