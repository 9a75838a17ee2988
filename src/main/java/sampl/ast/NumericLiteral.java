/*
 * A number constant, printed through Util.format, so 3.0 shows as "3" and 0.1 as "0.1".
 */
package sampl.ast;

import sampl.Util;

public final class NumericLiteral extends Expr {
	private final double value;

	public NumericLiteral(double value) { this.value = value; }

	public double getValue() { return value; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) { sb.append(Util.format(value)); }
}
