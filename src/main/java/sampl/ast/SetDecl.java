package sampl.ast;

import java.util.List;

/** {@code set N [{indexing}] attrs;} or, with scenarioSet, {@code scenarioset N;}. */
public final class SetDecl extends Decl {
	private final boolean scenarioSet;

	public SetDecl(String name, Indexing indexing, List<Attr> attrs, boolean scenarioSet) {
		super(name, indexing, attrs);
		this.scenarioSet = scenarioSet;
	}

	public boolean isScenarioSet() { return scenarioSet; }
	public String getClassName() { return "SetMap"; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
