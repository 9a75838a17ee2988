/*
 * Holds the breakpoint list, the slope list and the argument of a piecewise-linear term, and
 * prints them in the "<< ; >>" form.
 */
package sampl.ast;

import java.util.List;

/** {@code <<bp, ...; slope, ...>> x} */
public final class PiecewiseLinearExpr extends Expr {
	private final List<Expr> breakpoints, slopes;
	private final Expr arg;

	public PiecewiseLinearExpr(List<Expr> breakpoints, List<Expr> slopes, Expr arg) {
		this.breakpoints = breakpoints;
		this.slopes = slopes;
		this.arg = arg;
	}

	public List<Expr> getBreakpoints() { return breakpoints; }
	public List<Expr> getSlopes() { return slopes; }
	public Expr getArg() { return arg; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	/**
	 * Breakpoints 1 and 2 with slopes 0, 1 and 2 over x print as "<<1, 2; 0, 1, 2>> x". The list
	 * lengths are not checked here.
	 */
	@Override
	public void format(StringBuilder sb) {
		sb.append("<<");
		formatList(sb, breakpoints);
		sb.append("; ");
		formatList(sb, slopes);
		sb.append(">> ");
		arg.format(sb);
	}
}
