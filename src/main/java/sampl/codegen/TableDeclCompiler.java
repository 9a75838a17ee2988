/*
 * Generates a table declaration's class for TableMap: emitSuperArgs pushes six constructor
 * arguments whose order must match the returned descriptor, and emitItem pushes a String array of
 * each item's strings before calling addTable on the map and key the caller left on the stack.
 */
package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.MethodVisitor;

import sampl.ast.ColGroup;
import sampl.ast.Decl;
import sampl.ast.Expr;
import sampl.ast.IndexDef;
import sampl.ast.TableDecl;

/**
 * Compiles a table declaration: the constructor passes the direction, the key set's name, the key
 * and column names and the names of the columns' entities; init adds each item with its strings.
 */
final class TableDeclCompiler extends DeclCompiler {
  private final TableDecl decl;

  TableDeclCompiler(AbstractASTCompiler compiler, TableDecl decl) {
    super(compiler);
    this.decl = decl;
  }

  @Override
  String getParentName() {
    return "sampl/lang/TableMap";
  }

  @Override
  Decl getDecl() {
    return decl;
  }

  @Override
  String emitSuperArgs(MethodVisitor mv) {
    mv.visitLdcInsn(decl.getDirection().name());
    Expr set = decl.getKeySet();
    // A missing key set is passed as null, which still fills the String slot of the descriptor.
    if (set != null)
      mv.visitLdcInsn(set.toString());
    else
      mv.visitInsn(ACONST_NULL);
    mv.visitInsn(decl.isKeySetIn() ? ICONST_1 : ICONST_0);
    List<String> keys = new ArrayList<>(), cols = new ArrayList<>(), entities = new ArrayList<>();
    for (IndexDef k : decl.getKeys())
      keys.add(k.getName());
    for (ColGroup c : decl.getColumns()) {
      cols.add(c.getColName());
      entities.add(c.getExpr().toString());
    }
    // Pushes three arrays in the descriptor's order, key names then column names then entity
    // texts; columns a and b over p and q give {a, b} then {p, q}.
    for (List<String> names : List.of(keys, cols, entities)) {
      newArray(mv, names.size());
      for (int i = 0; i < names.size(); i++) {
        // DUP keeps the array reference on the stack, since AASTORE pops the array, the index and
        // the value.
        mv.visitInsn(DUP);
        mv.visitLdcInsn(i);
        mv.visitLdcInsn(names.get(i));
        mv.visitInsn(AASTORE);
      }
    }
    return "Ljava/lang/String;Ljava/lang/String;Z[Ljava/lang/String;[Ljava/lang/String;"
        + "[Ljava/lang/String;";
  }

  private static void newArray(MethodVisitor mv, int size) {
    mv.visitLdcInsn(size);
    mv.visitTypeInsn(ANEWARRAY, "java/lang/String");
  }

  @Override
  void emitItem(MethodEmitter initEmitter) {
    MethodVisitor mv = initEmitter.getMethodVisitor();
    List<Expr> strings = decl.getStrings();
    newArray(mv, strings.size());
    for (int i = 0; i < strings.size(); i++) {
      mv.visitInsn(DUP);
      mv.visitLdcInsn(i);
      initEmitter.emitString(strings.get(i));
      mv.visitInsn(AASTORE);
    }
    mv.visitMethodInsn(INVOKEVIRTUAL, getParentName(), "addTable",
        "(Ljava/lang/Object;[Ljava/lang/String;)V", false);
  }
}
