/*
 * Builds the check's own class completely and hands it to addClass before it touches the current
 * block, so the block only instantiates a finished class. The caller supplies the class name.
 */
package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.MethodVisitor;

import sampl.ast.CheckDecl;
import sampl.ast.Indexing;

/**
 * Compiles a check declaration into a Block in package sampl/checks whose execute tests the
 * condition for every key through SAMPL.check, and adds it to sampl.checks in the current block.
 */
final class CheckDeclCompiler {
  private CheckDeclCompiler() {}

  static void compile(AbstractASTCompiler compiler, CheckDecl decl, String name) {
    ClassEmitter ce = compiler.newClass(name, "java/lang/Object", "sampl/lang/Block");
    ce.emitObjectConstructor();
    MethodEmitter me = ce.beginMethod(ACC_PUBLIC, "execute", "(Lsampl/lang/SAMPL;)V");
    MethodVisitor mv = me.getMethodVisitor();
    Indexing indexing = decl.getIndexing();
    // Without indexing, the condition is tested once with no loop. With indexing, the test sits
    // between start and end, so it runs for each key.
    IndexingCompiler loops = indexing != null ? new IndexingCompiler(me, indexing) : null;
    if (loops != null)
      loops.start();
    me.emitLogical(decl.getCondition());
    // The string passed along with the result is the condition formatted back to source text.
    mv.visitLdcInsn(me.format(decl.getCondition()));
    mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "check", "(ZLjava/lang/String;)V", false);
    if (loops != null)
      loops.end();
    mv.visitInsn(RETURN);
    me.endMethod();
    compiler.addClass(name, ce.end());

    MethodEmitter block = compiler.getBlockMethodEmitter();
    mv = block.getMethodVisitor();
    block.emitEnvironmentRef();
    mv.visitFieldInsn(GETFIELD, "sampl/lang/SAMPL", "checks", "Ljava/util/List;");
    mv.visitTypeInsn(NEW, name);
    mv.visitInsn(DUP);
    mv.visitMethodInsn(INVOKESPECIAL, name, "<init>", "()V", false);
    mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z", true);
    // List.add returns a boolean that the block does not use, so it is popped to keep the stack
    // balanced.
    mv.visitInsn(POP);
  }
}
