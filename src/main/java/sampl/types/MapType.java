package sampl.types;

/** An indexed entity; the descriptor is that of its runtime class. */
public final class MapType extends Type {
	private final Type valueType;

	public MapType(Type valueType) {
		super("map", "Lsampl/lang/" + className(valueType) + ";");
		this.valueType = valueType;
	}

	public Type getValueType() { return valueType; }

	/** The runtime class that holds values of the given type, e.g. VariableMap for VARIABLE. */
	public static String className(Type valueType) {
		if (valueType instanceof SetType) return "SetMap";
		if (valueType == Types.VARIABLE) return "VariableMap";
		if (valueType == Types.OBJECTIVE) return "ObjectiveMap";
		if (valueType == Types.CONSTRAINT) return "ConstraintMap";
		if (valueType == Types.PROBLEM) return "ProblemMap";
		if (valueType == Types.TABLE) return "TableMap";
		if (valueType == Types.TREE) return "Tree";
		return "Parameter";
	}
}
