/*
 * Generates an objective declaration's class: the ObjectiveMap constructor gets one boolean for
 * the direction, the scenario set is skipped, and each key's init code creates an objective and
 * gives it a body built at runtime.
 */
package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.MethodVisitor;

import sampl.ast.Decl;
import sampl.ast.ObjectiveDecl;

/** Compiles an objective declaration: each key gets an objective built through ExprBuilder. */
final class ObjectiveDeclCompiler extends DeclCompiler {
  private final ObjectiveDecl decl;

  ObjectiveDeclCompiler(AbstractASTCompiler compiler, ObjectiveDecl decl) {
    super(compiler);
    this.decl = decl;
  }

  @Override
  String getParentName() {
    return "sampl/lang/ObjectiveMap";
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
    mv.visitInsn(decl.isMaximize() ? ICONST_1 : ICONST_0);
    return "Z";
  }

  @Override
  void emitItem(MethodEmitter me) {
    MethodVisitor mv = me.getMethodVisitor();
    // addObjective takes the map and key already on the stack and leaves the Objective that
    // setExpr consumes along with the emitted builder.
    mv.visitMethodInsn(INVOKEVIRTUAL, getParentName(), "addObjective",
        "(Ljava/lang/Object;)Lsampl/lang/Objective;", false);
    me.emitRuntimeExpr(decl.getExpr(), 0);
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Objective", "setExpr",
        "(Lsampl/lang/ExprBuilder;)V", false);
  }
}
