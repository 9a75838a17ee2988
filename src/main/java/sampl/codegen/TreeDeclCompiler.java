package sampl.codegen;

import sampl.ast.Decl;
import sampl.ast.TreeDecl;

/** Compiles a tree declaration (smallest form: the entity). */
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
}
