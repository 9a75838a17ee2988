package sampl.ast;

import sampl.types.MapType;
import sampl.types.SetType;
import sampl.types.Type;
import sampl.types.Types;

/** An expression; Sema gives it its Type. */
public abstract class Expr extends Node {
	private Type type;

	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }

	public boolean hasNumericType() { return type == Types.NUMERIC; }
	public boolean hasLogicalType() { return type == Types.LOGICAL; }
	public boolean hasNumericOrSymbolicType() { return type == Types.NUMERIC || type == Types.SYMBOLIC; }
	public boolean hasMapType() { return type instanceof MapType; }

	/** The dimension of a set expression; 1 for anything else. */
	public int getDimension() {
		return type instanceof SetType ? ((SetType) type).getDimension() : 1;
	}

	/** The declaration or dummy the expression names, or null. */
	public Referable getTarget() { return null; }
}
