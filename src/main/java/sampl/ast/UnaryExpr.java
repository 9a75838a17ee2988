/*
 * Holds a prefix operator applied to one expression and prints the operator followed by the
 * operand.
 */
package sampl.ast;

public final class UnaryExpr extends Expr {
	public enum Kind {
		PLUS("+"), MINUS("-"), NOT("not ");

		private final String symbol;

		Kind(String symbol) { this.symbol = symbol; }

		@Override
		public String toString() { return symbol; }
	}

	private final Kind kind;
	private final Expr arg;

	public UnaryExpr(Kind kind, Expr arg) {
		this.kind = kind;
		this.arg = arg;
	}

	public Kind getKind() { return kind; }
	public Expr getArg() { return arg; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		// No space is added here. NOT's symbol carries its own trailing space, so not x prints as
		// "not x" while minus x prints as "-x".
		sb.append(kind);
		arg.format(sb);
	}
}
