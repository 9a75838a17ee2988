/*
 * Double dispatch over the syntax tree. Each node's accept calls the overload for its own class,
 * so an implementation receives the concrete node without casts. Declarations, expressions,
 * statements, table columns and options each have an overload. A new node kind needs both an
 * overload here and an accept that calls it. A node whose accept calls no overload, as
 * ParamDataStmt's does, is never seen by a visitor.
 */
package sampl.ast;

/** One visit per node kind that code generation handles. */
public interface ASTVisitor {
	void visit(SetDecl node);
	void visit(ParameterDecl node);
	void visit(VariableDecl node);
	void visit(ObjectiveDecl node);
	void visit(ConstraintDecl node);
	void visit(ProblemDecl node);
	void visit(CheckDecl node);
	void visit(TableDecl node);
	void visit(TreeDecl node);
	void visit(ColGroup cg);
	void visit(NumericLiteral num);
	void visit(StringLiteral str);
	void visit(SetLiteral set);
	void visit(Reference ref);
	void visit(IndexDef def);
	void visit(SubscriptExpr expr);
	void visit(SuffixExpr expr);
	void visit(CallExpr expr);
	void visit(ParenExpr expr);
	void visit(UnaryExpr expr);
	void visit(BinaryExpr expr);
	void visit(RangeExpr expr);
	void visit(IteratedExpr expr);
	void visit(IndexedExpr expr);
	void visit(Indexing expr);
	void visit(ConditionalExpr expr);
	void visit(DoubleInequalityExpr expr);
	void visit(PiecewiseLinearExpr expr);
	void visit(NetExpr expr);
	void visit(EmptyStmt stmt);
	void visit(BasicStmt stmt);
	void visit(OptionStmt stmt);
	void visit(CheckStmt stmt);
	void visit(LetStmt stmt);
	void visit(IfStmt stmt);
	void visit(ForStmt stmt);
	void visit(RepeatStmt stmt);
	void visit(JumpStmt stmt);
	void visit(CompoundStmt stmt);
	void visit(OutputStmt stmt);
	void visit(ReadStmt stmt);
	void visit(TableIOStmt stmt);
	void visit(Option opt);
}
