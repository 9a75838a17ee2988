/*
 * Holds the shared type instances that other code compares by identity, as MapType.className does
 * with ==. Each one pairs a display name with the JVM descriptor of its runtime value.
 */
package sampl.types;

public final class Types {
	/**
	 * The private constructor means nothing can create an instance, so only the static fields are
	 * used.
	 */
	private Types() {}

	/**
	 * D and Z are primitive descriptors, so numeric values are doubles and logical values are
	 * booleans at run time.
	 */
	public static final Type NUMERIC = new Type("numeric", "D");
	public static final Type LOGICAL = new Type("logical", "Z");
	public static final Type STRING = new Type("string", "Ljava/lang/String;");
	/** A Double or a String. */
	public static final Type SYMBOLIC = new Type("symbolic", "Ljava/lang/Object;");
	public static final Type VARIABLE = new Type("variable", "Lsampl/lang/Variable;");
	public static final Type EXPR = new Type("expression", "Lsampl/lang/Expr;");
	public static final Type OBJECTIVE = new Type("objective", "Lsampl/lang/Objective;");
	public static final Type CONSTRAINT = new Type("constraint", "Lsampl/lang/Constraint;");
	public static final Type PROBLEM = new Type("problem", "Lsampl/lang/Problem;");
	public static final Type TABLE = new Type("table", "Lsampl/lang/Table;");
	/**
	 * MapType.className maps TREE to Tree itself rather than to a separate map class.
	 */
	public static final Type TREE = new Type("tree", "Lsampl/lang/Tree;");
	/** The scenario dummy inside a model entity indexed over the scenario set. */
	public static final Type SCENARIO = new Type("scenario", "Lsampl/lang/SAMPL$Scenario;");
}
