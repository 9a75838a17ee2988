package sampl.ast;

import sampl.types.Type;

/**
 * A suffix such as lb or dual: a public method of Variable, Constraint or Objective. An internal
 * suffix is reached through the method of the same name with "Internal" appended.
 */
public final class Suffix {
	private final String name;
	private boolean internal;
	private Type type;

	public Suffix(String name) { this.name = name; }

	public String getName() { return name; }
	public boolean isInternal() { return internal; }
	public void setInternal(boolean internal) { this.internal = internal; }
	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }
}
