/*
 * Holds a repeat loop. Its loop context is fixed at construction. The condition before the body,
 * the condition after it and the body itself are set later through setters, so each reads as null
 * until its setter is called.
 */
package sampl.ast;

/** {@code repeat [while|until c] { ... } [while|until c];} */
public final class RepeatStmt extends Stmt {
	private final LoopContext context;
	private Condition precondition, postcondition;
	private Node body;

	public RepeatStmt(LoopContext context) { this.context = context; }

	public LoopContext getContext() { return context; }
	public Condition getPrecondition() { return precondition; }
	public void setPrecondition(Condition c) { precondition = c; }
	public Condition getPostcondition() { return postcondition; }
	public void setPostcondition(Condition c) { postcondition = c; }
	public Node getBody() { return body; }
	public void setBody(Node body) { this.body = body; }

	@Override
	public void accept(ASTVisitor v) { v.visit(this); }
}
