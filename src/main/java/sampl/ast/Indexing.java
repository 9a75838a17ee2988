package sampl.ast;

import java.util.List;

/**
 * {@code {part, ... [: condition]}}. A part is a set expression, or a BinaryExpr of kind IN whose
 * left side is an IndexDef or a ParenExpr of IndexDefs and expressions.
 */
public final class Indexing extends Expr {
	private final List<Expr> parts;
	private final Expr condition;
	private int scenarioPartIndex = -1;
	private int scenarioSubIndex = -1;

	public Indexing(List<Expr> parts, Expr condition) {
		this.parts = parts;
		this.condition = condition;
	}

	public List<Expr> getParts() { return parts; }
	public int getNumParts() { return parts.size(); }
	public Expr getCondition() { return condition; }

	@Override
	public int getDimension() {
		int dimension = 0;
		for (Expr part : parts)
			dimension += part.getDimension();
		return dimension;
	}

	/** Marks the part over the scenario set and the key position it fills. */
	public void setScenarioIndex(int partIndex, int subIndex) {
		scenarioPartIndex = partIndex;
		scenarioSubIndex = subIndex;
	}

	public boolean hasScenarioIndex() { return scenarioPartIndex >= 0; }
	public int getScenarioPartIndex() { return scenarioPartIndex; }
	public int getScenarioSubIndex() { return scenarioSubIndex; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		sb.append('{');
		formatList(sb, parts);
		if (condition != null) {
			sb.append(": ");
			condition.format(sb);
		}
		sb.append('}');
	}
}
