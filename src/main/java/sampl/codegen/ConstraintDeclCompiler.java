package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.MethodVisitor;

import sampl.ast.BinaryExpr;
import sampl.ast.ConstraintDecl;
import sampl.ast.Decl;
import sampl.ast.DoubleInequalityExpr;
import sampl.ast.Expr;

/**
 * Compiles a constraint declaration. Each key gets one ExprBuilder body with constant bounds:
 * e1 <= e2 becomes e1 - e2 in (-inf, 0], e1 >= e2 in [0, inf), e1 = e2 in [0, 0], and
 * lb <= e <= ub becomes e in [lb, ub].
 */
final class ConstraintDeclCompiler extends DeclCompiler {
  private final ConstraintDecl decl;

  ConstraintDeclCompiler(AbstractASTCompiler compiler, ConstraintDecl decl) {
    super(compiler);
    this.decl = decl;
  }

  @Override
  String getParentName() {
    return "sampl/lang/ConstraintMap";
  }

  @Override
  Decl getDecl() {
    return decl;
  }

  @Override
  boolean skipScenarioSet() {
    return true;
  }

  @Override
  String emitSuperArgs(MethodVisitor mv) {
    mv.visitInsn(decl.isRobust() ? ICONST_1 : ICONST_0);
    return "Z";
  }

  @Override
  void emitItem(MethodEmitter me) {
    MethodVisitor mv = me.getMethodVisitor();
    mv.visitInsn(DCONST_0);
    mv.visitMethodInsn(INVOKEVIRTUAL, getParentName(), "addConstraint",
        "(Ljava/lang/Object;D)Lsampl/lang/Constraint;", false);
    Expr e = decl.getExpr();
    if (e instanceof DoubleInequalityExpr) {
      DoubleInequalityExpr range = (DoubleInequalityExpr) e;
      me.emitRuntimeExpr(range.getExpr(), 0);
      me.emitNumber(range.getLower());
      me.emitNumber(range.getUpper());
    } else {
      BinaryExpr rel = (BinaryExpr) e;
      int builder = me.emitRuntimeExpr(rel.getLHS(), 0);
      // The right side's terms go in negated.
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "neg", "()V", false);
      me.emitRuntimeExpr(rel.getRHS(), builder);
      BinaryExpr.Kind kind = rel.getKind();
      mv.visitLdcInsn(kind == BinaryExpr.Kind.LE ? Double.NEGATIVE_INFINITY : 0.0);
      mv.visitLdcInsn(kind == BinaryExpr.Kind.GE ? Double.POSITIVE_INFINITY : 0.0);
    }
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Constraint", "setExpr",
        "(Lsampl/lang/ExprBuilder;DD)V", false);
  }
}
