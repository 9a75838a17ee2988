/*
 * Generates a tree declaration's class for sampl/lang/Tree, whose constructor gets only the kind
 * string; the returned descriptor must stay in step with the single value pushed.
 */
package sampl.codegen;

import org.objectweb.asm.MethodVisitor;

import sampl.ast.Decl;
import sampl.ast.TreeDecl;

/** Compiles a tree declaration: the constructor gets the tree's kind. */
final class TreeDeclCompiler extends DeclCompiler {
  private final TreeDecl decl;

  TreeDeclCompiler(AbstractASTCompiler compiler, TreeDecl decl) {
    super(compiler);
    this.decl = decl;
  }

  @Override
  String getParentName() {
    return "sampl/lang/Tree";
  }

  @Override
  Decl getDecl() {
    return decl;
  }

  @Override
  String emitSuperArgs(MethodVisitor mv) {
    mv.visitLdcInsn(decl.getKind());
    return "Ljava/lang/String;";
  }
}
