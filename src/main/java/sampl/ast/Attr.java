package sampl.ast;

/** A declaration attribute, visited by the declaration compilers. */
public abstract class Attr {
	public abstract void accept(AttrVisitor v);
	public abstract void format(StringBuilder sb);
}
