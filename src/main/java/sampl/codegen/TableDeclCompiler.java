package sampl.codegen;

import sampl.ast.Decl;
import sampl.ast.TableDecl;

/** Compiles a table declaration (smallest form: the entity with no rows or columns). */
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
}
