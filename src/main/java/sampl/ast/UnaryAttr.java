/*
 * Holds a one-argument attribute as a kind and its expression. Each kind prints as its source
 * symbol or keyword.
 */
package sampl.ast;

/** An attribute with one argument, e.g. {@code >= 0}, {@code default 1}, {@code within S}. */
public final class UnaryAttr extends Attr {
	public enum Kind {
		ASSIGN(":="), EQ("="), DEFAULT("default"), DIMEN("dimen"), IN("in"), WITHIN("within"),
		LT("<"), LE("<="), GT(">"), GE(">="), NE("!=");

		private final String symbol;

		Kind(String symbol) { this.symbol = symbol; }

		@Override
		public String toString() { return symbol; }
	}

	private final Kind kind;
	private final Expr arg;

	public UnaryAttr(Kind kind, Expr arg) {
		this.kind = kind;
		this.arg = arg;
	}

	public Kind getKind() { return kind; }
	public Expr getArg() { return arg; }

	@Override
	public void accept(AttrVisitor v) { v.visit(this); }

	@Override
	public void format(StringBuilder sb) {
		// Kind's toString gives its symbol, so a default 1 attribute formats as "default 1" and a
		// lower bound as ">= 0".
		sb.append(kind).append(' ');
		arg.format(sb);
	}
}
