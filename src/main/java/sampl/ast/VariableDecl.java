/*
 * Declares a model variable with its indexing and attributes, plus an integrality that the base
 * Decl does not carry; its runtime class is VariableMap.
 */
package sampl.ast;

import java.util.List;

import sampl.Integrality;

/** {@code var N [{indexing}] [integer|binary] [>= e] [<= e] [:= e] [= e];} */
public final class VariableDecl extends Decl {
	private final Integrality integrality;

	public VariableDecl(String name, Indexing indexing, List<Attr> attrs, Integrality integrality) {
		super(name, indexing, attrs);
		this.integrality = integrality;
	}

	public Integrality getIntegrality() { return integrality; }
	public String getClassName() { return "VariableMap"; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
