package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import java.util.List;
import java.util.function.BiConsumer;

import org.objectweb.asm.MethodVisitor;

import sampl.Tuple;
import sampl.ast.CheckDecl;
import sampl.ast.ConstraintDecl;
import sampl.ast.Node;
import sampl.ast.ObjectiveDecl;
import sampl.ast.ParamDataStmt;
import sampl.ast.ParameterDecl;
import sampl.ast.ProblemDecl;
import sampl.ast.SetDataStmt;
import sampl.ast.SetDecl;
import sampl.ast.TableDecl;
import sampl.ast.TreeDecl;
import sampl.ast.VariableDecl;
import sampl.sema.ASTConsumer;

/**
 * The ASTConsumer of both modes. Declarations become entity classes; their registration code,
 * statements and data statements go into the current block, a class implementing sampl/lang/Block
 * whose execute(SAMPL) holds the code (slot 1 = SAMPL). The modes differ only in what they do with
 * finished classes (addClass) and when they end a block.
 */
public abstract class AbstractASTCompiler implements ASTConsumer {
  /** Data values per method of the block's class, well below the JVM's 64 KB of code. */
  private static final int DATA_PER_METHOD = 250;
  private ClassEmitter blockClass;
  private MethodEmitter blockEmitter;
  private int numChecks;
  private int numDataMethods;

  /** Takes a finished class. */
  abstract void addClass(String name, byte[] bytes);

  /** The internal name of the next block class. */
  abstract String newBlockName();

  /** Called after each item's code is emitted. */
  void itemDone(Node item) {
  }

  /** The loader that resolves generated classes when frames are computed. */
  ClassLoader getClassLoader() {
    return AbstractASTCompiler.class.getClassLoader();
  }

  /** The internal name of a declaration's class. */
  String entityClassName(String declName) {
    return "entities/" + declName;
  }

  ClassEmitter newClass(String name, String superName, String... interfaces) {
    return new ClassEmitter(getClassLoader(), name, superName, interfaces);
  }

  MethodEmitter getBlockMethodEmitter() {
    if (blockEmitter == null) {
      blockClass = newClass(newBlockName(), "java/lang/Object", "sampl/lang/Block");
      blockClass.emitObjectConstructor();
      blockEmitter = blockClass.beginMethod(ACC_PUBLIC, "execute", "(Lsampl/lang/SAMPL;)V");
    }
    return blockEmitter;
  }

  /** Finishes the current block, with a static main if asked; returns its name or null. */
  String endBlock(boolean withMain) {
    if (blockEmitter == null)
      return null;
    blockEmitter.getMethodVisitor().visitInsn(RETURN);
    blockEmitter.endMethod();
    if (withMain)
      blockClass.emitMain();
    String name = blockClass.name;
    blockEmitter = null;
    addClass(name, blockClass.end());
    return name;
  }

  /** Drops the current block, e.g. after an error while emitting it. */
  void discardBlock() {
    blockEmitter = null;
  }

  @Override
  public void onItem(Node item) {
    if (item instanceof SetDecl)
      new SetDeclCompiler(this, (SetDecl) item).compile();
    else if (item instanceof ParameterDecl)
      new ParameterDeclCompiler(this, (ParameterDecl) item).compile();
    else if (item instanceof VariableDecl)
      new VariableDeclCompiler(this, (VariableDecl) item).compile();
    else if (item instanceof ObjectiveDecl)
      new ObjectiveDeclCompiler(this, (ObjectiveDecl) item).compile();
    else if (item instanceof ConstraintDecl)
      new ConstraintDeclCompiler(this, (ConstraintDecl) item).compile();
    else if (item instanceof ProblemDecl)
      new ProblemDeclCompiler(this, (ProblemDecl) item).compile();
    else if (item instanceof TableDecl)
      new TableDeclCompiler(this, (TableDecl) item).compile();
    else if (item instanceof TreeDecl)
      new TreeDeclCompiler(this, (TreeDecl) item).compile();
    else if (item instanceof CheckDecl)
      CheckDeclCompiler.compile(this, (CheckDecl) item, "sampl/checks/Check" + ++numChecks);
    else if (item instanceof SetDataStmt)
      emitSetData((SetDataStmt) item);
    else if (item instanceof ParamDataStmt)
      emitParamData((ParamDataStmt) item);
    else
      item.accept(getBlockMethodEmitter());
    itemDone(item);
  }

  /** new DataSetter(sampl), left on the stack. */
  private MethodVisitor emitDataSetter() {
    MethodEmitter me = getBlockMethodEmitter();
    MethodVisitor mv = me.getMethodVisitor();
    mv.visitTypeInsn(NEW, "sampl/lang/DataSetter");
    mv.visitInsn(DUP);
    me.emitEnvironmentRef();
    mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/DataSetter", "<init>",
        "(Lsampl/lang/SAMPL;)V", false);
    return mv;
  }

  private static void emitSetterCall(MethodVisitor mv, String name, String desc) {
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/DataSetter", name, desc, false);
  }

  private void emitSetData(SetDataStmt stmt) {
    MethodVisitor mv = emitDataSetter();
    mv.visitInsn(DUP);
    mv.visitLdcInsn(stmt.getName());
    emitConstant(mv, stmt.getKey());
    emitSetterCall(mv, "enterData", "(Ljava/lang/String;Ljava/lang/Object;)V");
    emitDataMethods(mv, stmt.getMembers(), (dm, member) -> {
      emitConstant(dm, member);
      emitSetterCall(dm, "addKey", "(Ljava/lang/Object;)V");
    });
    mv.visitInsn(POP);
  }

  private void emitParamData(ParamDataStmt stmt) {
    MethodVisitor mv = emitDataSetter();
    mv.visitInsn(DUP);
    List<String> names = stmt.getNames();
    mv.visitLdcInsn(names.size());
    mv.visitTypeInsn(ANEWARRAY, "sampl/lang/Parameter");
    for (int i = 0; i < names.size(); ++i) {
      mv.visitInsn(DUP);
      mv.visitLdcInsn(i);
      getBlockMethodEmitter().emitGetEntity(names.get(i));
      mv.visitTypeInsn(CHECKCAST, "sampl/lang/Parameter");
      mv.visitInsn(AASTORE);
    }
    emitSetterCall(mv, "enterData", "([Lsampl/lang/Parameter;)V");
    if (stmt.getDefault() != null) {
      mv.visitInsn(DUP);
      emitConstant(mv, stmt.getDefault());
      emitSetterCall(mv, "setDefaultData", "(Ljava/lang/Object;)V");
    }
    emitDataMethods(mv, stmt.getEntries(), (dm, e) -> {
      emitConstant(dm, e.key);
      emitConstant(dm, e.value);
      dm.visitLdcInsn(e.index);
      emitSetterCall(dm, "addData", "(Ljava/lang/Object;Ljava/lang/Object;I)V");
    });
    mv.visitInsn(POP);
  }

  /**
   * Puts the setter calls of the values into static methods of the block's class, each taking the
   * DataSetter and holding at most DATA_PER_METHOD values, and calls them in order from the block
   * code, where the DataSetter stays on the stack.
   */
  private <T> void emitDataMethods(MethodVisitor mv, List<T> values,
      BiConsumer<MethodVisitor, T> emitValue) {
    String desc = "(Lsampl/lang/DataSetter;)V";
    for (int i = 0; i < values.size(); i += DATA_PER_METHOD) {
      String name = "data" + ++numDataMethods;
      MethodEmitter me = blockClass.beginMethod(ACC_PRIVATE | ACC_STATIC, name, desc);
      MethodVisitor dm = me.getMethodVisitor();
      for (T value : values.subList(i, Math.min(i + DATA_PER_METHOD, values.size()))) {
        dm.visitVarInsn(ALOAD, 0);
        emitValue.accept(dm, value);
      }
      dm.visitInsn(RETURN);
      me.endMethod();
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKESTATIC, blockClass.name, name, desc, false);
    }
  }

  /** Pushes a data value: null, a Double, a String or a Tuple of them. */
  private static void emitConstant(MethodVisitor mv, Object value) {
    if (value == null) {
      mv.visitInsn(ACONST_NULL);
    } else if (value instanceof Tuple) {
      Tuple t = (Tuple) value;
      mv.visitTypeInsn(NEW, "sampl/Tuple");
      mv.visitInsn(DUP);
      mv.visitLdcInsn(t.size());
      mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
      for (int i = 0; i < t.size(); ++i) {
        mv.visitInsn(DUP);
        mv.visitLdcInsn(i);
        emitConstant(mv, t.get(i));
        mv.visitInsn(AASTORE);
      }
      mv.visitMethodInsn(INVOKESPECIAL, "sampl/Tuple", "<init>", "([Ljava/lang/Object;)V", false);
    } else {
      mv.visitLdcInsn(value);
      if (value instanceof Double)
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;",
            false);
    }
  }
}
