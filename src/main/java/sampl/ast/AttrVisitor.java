/*
 * Dispatch over the two attribute kinds, chosen by each Attr's own accept.
 */
package sampl.ast;

public interface AttrVisitor {
	void visit(UnaryAttr attr);
	void visit(DistAttr attr);
}
