package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * Builds one generated class. It also records the names of the entities its code looks up (an
 * LDC of the name followed by SAMPL.getEntity), which are what a declaration depends on.
 */
final class ClassEmitter {
  final String name;
  final Set<String> entityNames = new LinkedHashSet<>();
  private final ClassWriter cw;
  private final Map<String, String> methods = new HashMap<>();

  ClassEmitter(final ClassLoader loader, String name, String superName, String... interfaces) {
    this.name = name;
    cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
      @Override
      protected String getCommonSuperClass(String type1, String type2) {
        try {
          return super.getCommonSuperClass(type1, type2);
        } catch (RuntimeException | LinkageError e) {
          // A class not loadable yet (e.g. the one being built).
          return "java/lang/Object";
        }
      }

      @Override
      protected ClassLoader getClassLoader() {
        return loader;
      }
    };
    cw.visit(V1_8, ACC_PUBLIC | ACC_SUPER, name, null, superName, interfaces);
  }

  /**
   * Slot 1 is kept for the SAMPL environment even when the method takes no argument, so that
   * prepareEnvironment can store it there.
   */
  MethodEmitter beginMethod(int access, String name, String desc) {
    methods.put(name, desc);
    MethodVisitor mv = new MethodVisitor(ASM9, cw.visitMethod(access, name, desc, null, null)) {
      private Object lastConstant;

      @Override
      public void visitLdcInsn(Object value) {
        lastConstant = value;
        super.visitLdcInsn(value);
      }

      @Override
      public void visitMethodInsn(int opcode, String owner, String method, String d, boolean itf) {
        if (method.equals("getEntity") && owner.equals("sampl/lang/SAMPL"))
          entityNames.add((String) lastConstant);
        super.visitMethodInsn(opcode, owner, method, d, itf);
      }
    };
    mv.visitCode();
    int argSlots = (Type.getArgumentsAndReturnSizes(desc) >> 2) - 1;
    return new MethodEmitter(mv, Math.max(argSlots, 1));
  }

  /** The descriptor of the method begun under this name, or null. */
  String getMethodDescriptor(String name) {
    return methods.get(name);
  }

  void emitObjectConstructor() {
    MethodEmitter me = beginMethod(ACC_PUBLIC, "<init>", "()V");
    MethodVisitor mv = me.getMethodVisitor();
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
    mv.visitInsn(RETURN);
    me.endMethod();
  }

  /** {@code public static void main(String[])} that runs this Block through SAMPL.execute. */
  void emitMain() {
    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "main", "([Ljava/lang/String;)V",
        null, null);
    mv.visitCode();
    mv.visitTypeInsn(NEW, name);
    mv.visitInsn(DUP);
    mv.visitMethodInsn(INVOKESPECIAL, name, "<init>", "()V", false);
    mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "execute", "(Lsampl/lang/Block;)V", false);
    mv.visitInsn(RETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  byte[] end() {
    cw.visitEnd();
    return cw.toByteArray();
  }
}
