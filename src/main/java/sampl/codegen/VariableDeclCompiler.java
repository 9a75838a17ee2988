/*
 * Generates a variable declaration's class: the VariableMap constructor gets the integrality
 * constant and the scenario key position, emitMembers walks the attributes so visit records the
 * bound and value expressions in fields, and emitItem then emits, per key, an addVariable call
 * followed by any random bounds.
 */
package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.MethodVisitor;

import sampl.Integrality;
import sampl.ast.Attr;
import sampl.ast.Decl;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.UnaryAttr;
import sampl.ast.VariableDecl;
import sampl.types.Types;

/** Compiles a variable declaration: each key gets a variable with its bounds and initial value. */
final class VariableDeclCompiler extends DeclCompiler {
  private final VariableDecl decl;
  /**
   * Null when the attribute is absent; they take effect in emitItem only if emitMembers has filled
   * them first.
   */
  private Expr lower, upper, init, fixed;

  VariableDeclCompiler(AbstractASTCompiler compiler, VariableDecl decl) {
    super(compiler);
    this.decl = decl;
  }

  @Override
  String getParentName() {
    return "sampl/lang/VariableMap";
  }

  @Override
  Decl getDecl() {
    return decl;
  }

  @Override
  boolean skipScenarioSet() {
    return true;
  }

  /** A variable over the scenario set keeps the scenario's key position (stage 2). */
  @Override
  String emitSuperArgs(MethodVisitor mv) {
    mv.visitFieldInsn(GETSTATIC, "sampl/Integrality", decl.getIntegrality().name(),
        "Lsampl/Integrality;");
    Indexing indexing = decl.getIndexing();
    mv.visitLdcInsn(indexing != null && indexing.hasScenarioIndex()
        ? indexing.getScenarioSubIndex() : -1);
    return "Lsampl/Integrality;I";
  }

  @Override
  void emitMembers() {
    for (Attr attr : decl.getAttrs())
      attr.accept(this);
  }

  @Override
  public void visit(UnaryAttr attr) {
    switch (attr.getKind()) {
    case GE: lower = attr.getArg(); break;
    case LE: upper = attr.getArg(); break;
    case ASSIGN: case DEFAULT: init = attr.getArg(); break;
    case EQ: fixed = attr.getArg(); break;
    default: assert false : "Invalid attribute.";
    }
  }

  /** Binary variables default to [0, 1]; "= e" fixes lb, ub and the value at e. */
  @Override
  void emitItem(MethodEmitter me) {
    MethodVisitor mv = me.getMethodVisitor();
    boolean binary = decl.getIntegrality() == Integrality.BINARY;
    // A fixed value is pushed once and doubled twice with DUP2, since a double takes two slots,
    // giving the three doubles lb, ub and init that addVariable expects.
    if (fixed != null) {
      me.emitNumber(fixed);
      mv.visitInsn(DUP2);
      mv.visitInsn(DUP2);
    } else {
      // A bound of type EXPR pushes the default here and is set afterwards by emitRandomBound; for
      // a binary variable with a random upper bound the constant pushed is 1.
      emitBound(me, lower, binary ? 0 : Double.NEGATIVE_INFINITY);
      emitBound(me, upper, binary ? 1 : Double.POSITIVE_INFINITY);
      emitBound(me, init, 0);
    }
    mv.visitMethodInsn(INVOKEVIRTUAL, getParentName(), "addVariable",
        "(Ljava/lang/Object;DDD)Lsampl/lang/Variable;", false);
    // addVariable leaves the Variable on the stack; each random bound DUPs it for setBound, and
    // the final POP drops it.
    emitRandomBound(me, lower, false);
    emitRandomBound(me, upper, true);
    mv.visitInsn(POP);
  }

  private static void emitBound(MethodEmitter me, Expr e, double otherwise) {
    if (e != null && e.getType() != Types.EXPR)
      me.emitNumber(e);
    else
      me.getMethodVisitor().visitLdcInsn(otherwise);
  }

  /** A random bound is built through an ExprBuilder and set on the new variable. */
  private static void emitRandomBound(MethodEmitter me, Expr e, boolean upper) {
    if (e == null || e.getType() != Types.EXPR)
      return;
    MethodVisitor mv = me.getMethodVisitor();
    mv.visitInsn(DUP);
    me.emitRuntimeExpr(e, 0);
    mv.visitInsn(upper ? ICONST_1 : ICONST_0);
    mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/DiscreteRV", "setBound",
        "(Lsampl/lang/Variable;Lsampl/lang/ExprBuilder;Z)V", false);
  }
}
