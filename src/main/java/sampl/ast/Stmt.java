package sampl.ast;

/** A command; statements format as their keyword. */
public abstract class Stmt extends Node {
	@Override
	public void format(StringBuilder sb) {
		sb.append(getClass().getSimpleName());
	}
}
