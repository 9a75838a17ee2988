package sampl.codegen;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceClassVisitor;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.SAMPLException;
import sampl.ast.Node;
import sampl.lang.Block;
import sampl.lang.SAMPL;

/**
 * Interpret mode: every item gets its own block, which runs as soon as the item is compiled. A
 * failure is reported at the item's position and the next item runs.
 */
public class Interpreter extends AbstractASTCompiler {
  private final SAMPL sampl;
  private final DiagnosticHandler handler;
  private final boolean exec, dumpBytecode;
  /** Bytes of the classes not yet loaded or loadable again, by internal name. */
  private final Map<String, byte[]> classes = new HashMap<>();
  private Loader loader = new Loader();
  private int numBlocks;

  private final class Loader extends ClassLoader {
    Loader() {
      super(Interpreter.class.getClassLoader());
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      byte[] bytes = classes.get(name.replace('.', '/'));
      if (bytes == null)
        throw new ClassNotFoundException(name);
      return defineClass(name, bytes, 0, bytes.length);
    }
  }

  public Interpreter(SAMPL sampl, DiagnosticHandler handler, boolean exec, boolean dumpBytecode) {
    this.sampl = sampl;
    this.handler = handler;
    this.exec = exec;
    this.dumpBytecode = dumpBytecode;
  }

  @Override
  ClassLoader getClassLoader() {
    return loader;
  }

  @Override
  String newBlockName() {
    return "Block" + ++numBlocks;
  }

  @Override
  void addClass(String name, byte[] bytes) {
    if (dumpBytecode)
      new ClassReader(bytes).accept(new TraceClassVisitor(null, new Textifier(),
          new PrintWriter(sampl.out)), 0);
    // A class can be defined once per loader, so a redefined name (after reset) needs a new one.
    if (classes.put(name, bytes) != null)
      loader = new Loader();
  }

  @Override
  public void onItem(Node item) {
    try {
      super.onItem(item);
    } catch (RuntimeException | AssertionError e) {
      discardBlock();
      report(item, e);
    }
  }

  @Override
  void itemDone(Node item) {
    String name = endBlock(false);
    if (name == null || !exec)
      return;
    try {
      Block block = (Block) loader.loadClass(name).getDeclaredConstructor().newInstance();
      classes.remove(name);
      block.execute(sampl);
    } catch (Exception | LinkageError e) {
      report(item, e instanceof InvocationTargetException ? e.getCause() : e);
    } finally {
      sampl.out.flush();
    }
  }

  private void report(Node item, Throwable e) {
    sampl.out.flush();
    String message = e instanceof SAMPLException ? e.getMessage() : e.toString();
    handler.diagnostic(new Diagnostic(item.getSourceName(), item.getLine(), item.getColumn(),
        message));
  }

  @Override
  public void onSourcesEnd() {
    sampl.out.flush();
  }
}
