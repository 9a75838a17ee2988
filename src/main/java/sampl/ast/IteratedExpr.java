/*
 * Pairs an iteration kind with the indexing it runs over and its argument expression. The whole is
 * printed back as source text.
 */
package sampl.ast;

/** {@code sum {indexing} e} and the like; a probability has no argument, only a condition. */
public final class IteratedExpr extends Expr {
	public enum Kind {
		SUM, PROD, MIN, MAX, UNION, EXISTS, FORALL, SETOF, EXPECTATION, PROBABILITY;

		/**
		 * Lower-casing the enum name gives the keyword, so SUM prints as "sum".
		 */
		@Override
		public String toString() { return name().toLowerCase(); }
	}

	private final Kind kind;
	private final Indexing indexing;
	private final Expr arg;

	public IteratedExpr(Kind kind, Indexing indexing, Expr arg) {
		this.kind = kind;
		this.indexing = indexing;
		this.arg = arg;
	}

	public Kind getKind() { return kind; }
	public Indexing getIndexing() { return indexing; }
	public Expr getArg() { return arg; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }

	/**
	 * The argument is skipped when null, so a probability prints as only its kind and indexing,
	 * e.g. "probability {s in S: x > 0}".
	 */
	@Override
	public void format(StringBuilder sb) {
		sb.append(kind).append(' ');
		indexing.format(sb);
		if (arg != null) {
			sb.append(' ');
			arg.format(sb);
		}
	}
}
