package sampl.codegen;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Compile mode: the whole program goes into one block, the class Main, whose static main runs it
 * through SAMPL.execute. At the end of the sources every class is written under the folder.
 */
public class ASTCompiler extends AbstractASTCompiler {
  private final String dir;
  private final Map<String, byte[]> classes = new LinkedHashMap<>();

  public ASTCompiler(String dir) {
    this.dir = dir;
  }

  @Override
  String newBlockName() {
    return "Main";
  }

  /** A name declared again after reset gets a class of its own, as every class is written. */
  @Override
  String entityClassName(String declName) {
    String base = super.entityClassName(declName), name = base;
    for (int n = 2; classes.containsKey(name); n++)
      name = base + "$" + n;
    return name;
  }

  @Override
  void addClass(String name, byte[] bytes) {
    classes.put(name, bytes);
  }

  @Override
  public void onSourcesEnd() {
    getBlockMethodEmitter();
    endBlock(true);
    try {
      for (Map.Entry<String, byte[]> e : classes.entrySet()) {
        File file = new File(dir, e.getKey() + ".class");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), e.getValue());
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    classes.clear();
  }
}
