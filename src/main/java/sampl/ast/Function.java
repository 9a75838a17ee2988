package sampl.ast;

/** A function that CallExpr emits; argTypes has one character per argument, 'D' or 'S' (set). */
public final class Function {
	public enum Kind {
		/** A static method of java.lang.Math. */
		MATH,
		/** max or min of any number of arguments, folded pairwise through java.lang.Math. */
		VARARG,
		/** A static method of sampl.lang.SAMPL. */
		STATIC,
		/** An instance method of sampl.lang.SAMPL called on the environment. */
		NONSTATIC
	}

	private final String name;
	private final String argTypes;
	private final Kind kind;

	public Function(String name, String argTypes, Kind kind) {
		this.name = name;
		this.argTypes = argTypes;
		this.kind = kind;
	}

	public String getName() { return name; }
	public String getArgTypes() { return argTypes; }
	public Kind getKind() { return kind; }
}
