/*
 * A call of a named function with its argument expressions. The name is kept as written, and the
 * Function to emit is attached afterwards through setFunction.
 */
package sampl.ast;

import java.util.List;

public final class CallExpr extends Expr {
	private final String name;
	private final List<Expr> args;
	/**
	 * Null until setFunction binds it, so getFunction returns null before then.
	 */
	private Function function;

	public CallExpr(String name, List<Expr> args) {
		this.name = name;
		this.args = args;
	}

	public String getName() { return name; }
	public List<Expr> getArgs() { return args; }
	public Function getFunction() { return function; }
	public void setFunction(Function function) { this.function = function; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	/**
	 * Prints the name and the comma-separated arguments, e.g. "max(x, 2)".
	 */
	@Override
	public void format(StringBuilder sb) {
		sb.append(name).append('(');
		formatList(sb, args);
		sb.append(')');
	}
}
