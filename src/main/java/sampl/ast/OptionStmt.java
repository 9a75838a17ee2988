/*
 * An option statement holding its Option entries in order, each naming an option and possibly a
 * value.
 */
package sampl.ast;

import java.util.List;

public final class OptionStmt extends Stmt {
	private final List<Option> options;

	public OptionStmt(List<Option> options) { this.options = options; }

	public List<Option> getOptions() { return options; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
