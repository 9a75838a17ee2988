package sampl.ast;

import java.util.List;

import sampl.Integrality;

/** {@code param N ...;} or, with probability, {@code probability N {S};}. */
public final class ParameterDecl extends Decl {
	private final Integrality numericType;
	private final boolean probability;

	/** numericType is null for a symbolic parameter. */
	public ParameterDecl(String name, Indexing indexing, List<Attr> attrs, Integrality numericType,
			boolean probability) {
		super(name, indexing, attrs);
		this.numericType = numericType;
		this.probability = probability;
	}

	public Integrality getNumericType() { return numericType; }
	public boolean isSymbolic() { return numericType == null; }
	public boolean isProbability() { return probability; }
	public String getClassName() { return "Parameter"; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
