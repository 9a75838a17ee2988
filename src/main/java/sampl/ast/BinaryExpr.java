package sampl.ast;

public final class BinaryExpr extends Expr {
	/** Operators with their text and precedence (higher binds tighter). */
	public enum Kind {
		OR("or", 1), AND("and", 2), LT("<", 4), LE("<=", 4), EQ("=", 4), NE("!=", 4), GE(">=", 4),
		GT(">", 4), IN("in", 5), NOTIN("not in", 5), UNION("union", 6), DIFF("diff", 6),
		SYMDIFF("symdiff", 6), CROSS("cross", 7), CONCAT("&", 8), ADD("+", 9), SUB("-", 9),
		LESS("less", 9), MUL("*", 10), DIV("/", 10), IDIV("div", 10), MOD("mod", 10), EXP("^", 12),
		/** {@code i ~ S} in an indexing part. */
		TILDE("~", 5);

		private final String symbol;
		private final int precedence;

		Kind(String symbol, int precedence) {
			this.symbol = symbol;
			this.precedence = precedence;
		}

		public int getPrecedence() { return precedence; }

		@Override
		public String toString() { return symbol; }
	}

	private final Kind kind;
	private final Expr lhs, rhs;

	public BinaryExpr(Kind kind, Expr lhs, Expr rhs) {
		this.kind = kind;
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public Kind getKind() { return kind; }
	public Expr getLHS() { return lhs; }
	public Expr getRHS() { return rhs; }

	/** An indexing part {@code i in S} has the dimension of S. */
	@Override
	public int getDimension() {
		return kind == Kind.IN || kind == Kind.TILDE ? rhs.getDimension() : super.getDimension();
	}

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		lhs.format(sb);
		sb.append(' ').append(kind).append(' ');
		rhs.format(sb);
	}
}
