/*
 * Compiles model text to class files with ASTCompiler, runs the resulting Main class in a new JVM,
 * and asserts that its output equals what TestUtil.run prints when interpreting the same text.
 */
package sampl.codegen;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sampl.Source;
import sampl.TestUtil;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.sema.Sema;

/** A compiled program prints what interpreting the same text prints. */
public class CompileTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void compiledProgramMatchesInterpreter() throws Exception {
    assertCompiledMatches("set I;\nparam p {I};\nparam q {i in I} := p[i] * 2;\n"
        + "data;\nset I := a b;\nparam p := a 1 b 3;\nmodel;\n"
        + "display q;\nlet p['a'] := 5;\nfor {i in I} { if q[i] > 6 then print i, q[i]; }\n");
  }

  @Test
  public void redeclaredAfterResetKeepsBothClasses() throws Exception {
    assertCompiledMatches("param a := 1; set S := {'x', 'y'}; display a, S;\nreset;\n"
        + "param a := 2; set S := {1..3}; display a, S;\n");
  }

  @Test
  public void longDataStatementsStayWithinTheMethodLimit() throws Exception {
    // a[k] = k for k = 1 to 5000 and S gets 5000 members, so the expected line is 5000*5001/2 =
    // 12502500 followed by 5000.
    StringBuilder text = new StringBuilder("param a {1..5000};\nset S;\ndata;\nparam a :=");
    for (int k = 1; k <= 5000; k++)
      text.append(' ').append(k).append(' ').append(k);
    text.append(";\nset S :=");
    for (int k = 1; k <= 5000; k++)
      text.append(" m").append(k);
    text.append(";\nmodel;\nprint sum {k in 1..5000} a[k], card(S);\n");
    // The interpreter is checked on its own first, and then the compiled program is compared
    // against it.
    assertEquals("12502500 5000\n", TestUtil.run(text.toString()));
    assertCompiledMatches(text.toString());
  }

  private void assertCompiledMatches(String text) throws Exception {
    String dir = tmp.getRoot().getPath();
    ASTCompiler compiler = new ASTCompiler(dir);
    IdentifierTable ids = new IdentifierTable(false);
    // Any diagnostic fails the test at once, so only text that compiles without errors reaches the
    // child process.
    sampl.DiagnosticHandler dh = d -> { throw new AssertionError(d.getMessage()); };
    new Parser(new Sema(dh, compiler, ids, () -> "."), ids, dh)
        .parse(Source.newStringSource("t", text), false);
    compiler.onSourcesEnd();
    // dir comes first on the classpath, and the test's own classpath follows so that the project
    // classes load too. stderr is merged, so any failure text becomes part of the compared output.
    Process p = new ProcessBuilder("java", "-cp", dir + File.pathSeparator
        + System.getProperty("java.class.path"), "Main").redirectErrorStream(true).start();
    // The \A delimiter makes the whole stream a single token.
    String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
    p.waitFor();
    assertEquals(TestUtil.run(text), out.replace("\r\n", "\n"));
  }
}
