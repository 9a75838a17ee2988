package sampl.types;

/** The type of an expression or declaration; the descriptor is that of the runtime value. */
public class Type {
	private final String name;
	private final String descriptor;

	Type(String name, String descriptor) {
		this.name = name;
		this.descriptor = descriptor;
	}

	public String getDescriptor() { return descriptor; }

	@Override
	public String toString() { return name; }
}
