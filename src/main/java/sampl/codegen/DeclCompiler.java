package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.MethodVisitor;

import sampl.ast.AttrVisitor;
import sampl.ast.Decl;
import sampl.ast.DistAttr;
import sampl.ast.Indexing;
import sampl.ast.UnaryAttr;

/**
 * Compiles a declaration into the class entities/NAME (see entityClassName) extending its runtime
 * class, with an init() that fills the entity over its indexing, and emits the code that creates
 * and registers it.
 */
abstract class DeclCompiler implements AttrVisitor {
  ClassEmitter classEmitter;
  /** The loops of the method being emitted; null for a scalar entity. */
  IndexingCompiler indexingEmitter;
  /** Internal name of the generated class. */
  String name;
  AbstractASTCompiler compiler;

  DeclCompiler(AbstractASTCompiler compiler) {
    this.compiler = compiler;
  }

  abstract String getParentName();

  abstract Decl getDecl();

  /** True for model entities, whose scenario position holds SAMPL.Scenario.INSTANCE. */
  boolean skipScenarioSet() {
    return false;
  }

  void compile() {
    name = compiler.entityClassName(getDecl().getName());
    classEmitter = compiler.newClass(name, getParentName());
    // Members first: they record the attributes that the constructor and init use.
    emitMembers();
    emitConstructor();
    emitInit();
    compiler.addClass(name, classEmitter.end());
    emitAddEntity();
    emitDependencies();
  }

  /** Pushes this and the current key. */
  void emitEntityAndKey(MethodVisitor mv) {
    mv.visitVarInsn(ALOAD, 0);
    if (indexingEmitter != null)
      mv.visitVarInsn(ALOAD, indexingEmitter.getKeyVar());
    else
      mv.visitInsn(ACONST_NULL);
  }

  /** Stores this.sampl() in slot 1, for a method that has no SAMPL argument. */
  void prepareEnvironment(MethodEmitter me) {
    MethodVisitor mv = me.getMethodVisitor();
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Entity", "sampl", "()Lsampl/lang/SAMPL;", false);
    mv.visitVarInsn(ASTORE, 1);
  }

  /** The constructor (SAMPL, String) passes on what emitSuperArgs pushes. */
  void emitConstructor() {
    MethodEmitter me = classEmitter.beginMethod(ACC_PUBLIC, "<init>",
        "(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
    MethodVisitor mv = me.getMethodVisitor();
    mv.visitVarInsn(ALOAD, 0);
    mv.visitVarInsn(ALOAD, 1);
    mv.visitVarInsn(ALOAD, 2);
    String desc = emitSuperArgs(mv);
    mv.visitMethodInsn(INVOKESPECIAL, getParentName(), "<init>",
        "(Lsampl/lang/SAMPL;Ljava/lang/String;" + desc + ")V", false);
    mv.visitInsn(RETURN);
    me.endMethod();
  }

  /** Pushes the parent constructor's arguments after (SAMPL, String); returns their descriptor. */
  String emitSuperArgs(MethodVisitor mv) {
    return "";
  }

  void emitMembers() {
  }

  /** Consumes the entity and key that emitEntityAndKey pushed. */
  void emitItem(MethodEmitter initEmitter) {
    initEmitter.getMethodVisitor().visitInsn(POP2);
  }

  private void emitInit() {
    MethodEmitter me = classEmitter.beginMethod(ACC_PROTECTED, "init", "()V");
    MethodVisitor mv = me.getMethodVisitor();
    prepareEnvironment(me);
    Indexing indexing = getDecl().getIndexing();
    indexingEmitter = null;
    if (indexing != null) {
      indexingEmitter = new IndexingCompiler(me, indexing, skipScenarioSet());
      indexingEmitter.start();
    }
    emitEntityAndKey(mv);
    emitItem(me);
    if (indexing != null)
      indexingEmitter.end();
    String check = classEmitter.getMethodDescriptor("check");
    if (check != null) {
      mv.visitVarInsn(ALOAD, 0);
      if (!check.equals("()V"))
        mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKEVIRTUAL, name, "check", check, false);
    }
    mv.visitInsn(RETURN);
    me.endMethod();
  }

  /** Creates the entity in the current block and registers it. */
  void emitAddEntity() {
    MethodEmitter me = compiler.getBlockMethodEmitter();
    MethodVisitor mv = me.getMethodVisitor();
    me.emitEnvironmentRef();
    mv.visitTypeInsn(NEW, name);
    mv.visitInsn(DUP);
    me.emitEnvironmentRef();
    mv.visitLdcInsn(getDecl().getName());
    mv.visitMethodInsn(INVOKESPECIAL, name, "<init>", "(Lsampl/lang/SAMPL;Ljava/lang/String;)V",
        false);
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "addEntity",
        "(L" + getParentName() + ";)V", false);
  }

  /** Makes the entity a dependent of every entity its class looks up. */
  private void emitDependencies() {
    MethodEmitter me = compiler.getBlockMethodEmitter();
    MethodVisitor mv = me.getMethodVisitor();
    String self = getDecl().getName();
    for (String dep : classEmitter.entityNames) {
      if (dep.equals(self))
        continue;
      me.emitGetEntity(dep);
      me.emitGetEntity(self);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Entity", "addDependent",
          "(Lsampl/lang/Entity;)V", false);
    }
  }

  @Override
  public void visit(UnaryAttr attr) {
  }

  @Override
  public void visit(DistAttr attr) {
  }
}
