/*
 * Holds a string literal's text and prints it between single quotes, so abc formats as 'abc'.
 */
package sampl.ast;

public final class StringLiteral extends Expr {
	private final String value;

	public StringLiteral(String value) { this.value = value; }

	public String getValue() { return value; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) { sb.append('\'').append(value).append('\''); }
}
