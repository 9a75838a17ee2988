/*
 * Runs models and commands through TestUtil.run, mostly after MODEL, and compares printed output,
 * including positioned errors. It covers display, print, printf, expand, xref, let, loops, checks,
 * options, reset, problems, file data and the class dump.
 */
package sampl.codegen;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sampl.Source;
import sampl.TestUtil;
import sampl.lang.SAMPL;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.sema.Sema;

/** Models and commands run through Parser, Sema and Interpreter as Translator joins them. */
public class InterpreterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String MODEL = "set I;\nparam p {I} >= 0;\nparam q {i in I} := 2 * p[i];\n"
      + "var x {i in I} >= 0 <= p[i];\nvar y >= 1;\n"
      + "minimize cost: sum {i in I} q[i] * x[i] + y;\n"
      + "s.t. c1: x[1] + x[2] >= 3;\ns.t. c2: 1 <= x[1] - y <= 4;\n"
      + "data;\nset I := 1 2 3;\nparam p := 1 4 2 5 3 6;\nmodel;\n";

  private static String run(String commands) throws Exception {
    return TestUtil.run(MODEL + commands);
  }

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath().replace('\\', '/');
  }

  @Test
  public void displayToScreenAndFile() throws Exception {
    assertEquals("set I := 1 2 3;\np [*] :=\n1  4\n2  5\n3  6\n;\ny.lb = 1\nx[1].ub = 4\n"
        + "p[i] * 2 [*] :=\n1  8\n2  10\n3  12\n;\nx.ub [*] :=\n1  4\n2  5\n3  6\n;\n"
        + "100 * 1.1 = 110\n0.1 + 0.2 = 0.3\n",
        run("display I, p, y.lb, x[1].ub, {i in I} p[i] * 2;\ndisplay x.ub;\n"
            + "display 100 * 1.1, 0.1 + 0.2;\n"));
    SAMPL sampl = new SAMPL();
    String f = path("out.txt");
    // The second > to the same file does not truncate it, since p[1], q[2] and x all end up there
    // while this SAMPL keeps the file open.
    TestUtil.run(sampl, TestUtil.Mode.RUN, MODEL + "display p[1] > '" + f + "';\n"
        + "display q[2] > '" + f + "';\ndisplay x >> '" + f + "';\n");
    // The SAMPL must be closed before the file is read so the redirected output is in it.
    sampl.close();
    assertEquals("p[1] = 4\nq[2] = 10\nx [*] :=\n1  0\n2  0\n3  0\n;\n",
        new String(Files.readAllBytes(new File(f).toPath())).replace("\r\n", "\n"));
  }

  @Test
  public void indexedSetMembersPrintLikeASet() throws Exception {
    assertEquals("set S[1] := 1 2.5;\nset S[2] := 1 2.5;\nS[i] [*] :=\n1  1 2.5\n2  1 2.5\n;\n",
        TestUtil.run("set S {1..2} := {1, 2.5};\ndisplay S, {i in 1..2} S[i];\n"));
  }

  @Test
  public void numberEqualsSymbol() throws Exception {
    // A number never equals a symbol, even one with the same text, so 1 = '1' gives 0.
    assertEquals("1 = '1' = 0\n'a' = 'a' = 1\n2 = 2 = 1\n",
        TestUtil.run("display 1 = '1', 'a' = 'a', 2 = 2;\n"));
  }

  @Test
  public void tupleItemNamingADummyInScopeFixesThatPosition() throws Exception {
    // j comes from the outer index, so each count is the pairs ending at j: none for s, (s,t) for
    // t, and (t,u) and (s,u) for u.
    assertEquals("card({(i, j) in A}) [*] :=\ns  0\nt  1\nu  2\n;\n",
        TestUtil.run("set N; set A within N cross N;\ndata; set N := s t u;\n"
            + "set A := (s,t) (t,u) (s,u);\nmodel; display {j in N} card({(i,j) in A});\n"));
  }

  @Test
  public void printAndPrintf() throws Exception {
    // %u prints -1 as the unsigned 32-bit value 4294967295, %q quotes its string, and %c prints
    // character 65. An indexed list fills successive format slots.
    assertEquals("4 8 10 12\n4 and abc\n1:8\n2:10\n3:12\n4 5 6\n7 4294967295 'ab' A\n",
        run("print p[1], {i in I} q[i];\nprintf '%d and %s\\n', p[1], 'abc';\n"
            + "printf {i in I}: '%d:%d\\n', i, q[i];\nprintf '%d %d %d\\n', {i in I} p[i];\n"
            + "printf '%u %u %q %c\\n', 7, -1, 'ab', 65;\n"));
  }

  @Test(timeout = 20000)
  public void expandAndXref() throws Exception {
    String cost = "minimize cost:\n\t8*x[1] + 10*x[2] + 12*x[3] + y;\n";
    String c1 = "s.t. c1:\n\tx[1] + x[2] >= 3;\n";
    assertEquals(cost + c1 + "s.t. c2:\n\t1 <= x[1] - y <= 4;\n" + cost + c1
        + "# 6 entities depend on p:\nq\nx\ncost\nInitial\nc1\nc2\n\n",
        run("expand;\nexpand cost;\nexpand c1;\nxref p;\n"));
    // Each parameter names the two before it, so paths through the chain double at each step.
    StringBuilder chain = new StringBuilder("param p0 := 1; param p1 := p0;\n");
    for (int i = 2; i < 60; i++)
      chain.append("param p" + i + " := p" + (i - 1) + " + p" + (i - 2) + ";\n");
    // p1 through p59 make 59 entities. Following every path through the chain instead of visiting
    // each entity once would not finish within the 20-second timeout.
    assertTrue(TestUtil.run(chain + "xref p0;").startsWith("# 59 entities depend on p0:\np1\np2\n"));
  }

  @Test
  public void letRecomputesDependents() throws Exception {
    // let p[1] := 10 gives q[1] = 20 and x[1].ub = 10. Adding 4 with p[4] = 1 gives q[4] = 2, and
    // stage stays 1 unless set.
    assertEquals("q[1] = 20\nq [*] :=\n1  20\n2  10\n3  12\n4  2\n;\n"
        + "x.stage [*] :=\n1  1\n2  2\n3  1\n4  1\n;\nx[1].ub = 10\n",
        run("let p[1] := 10;\ndisplay q[1];\nlet I := I union {4};\nlet p[4] := 1;\n"
            + "display q;\nlet x[2].stage := 2;\ndisplay x.stage, x[1].ub;\n"));
  }

  @Test
  public void controlFlow() throws Exception {
    // The for loop prints 1, skips 2, and prints 3 before break. Because until is tested after the
    // body, k goes 3 to 5, 7, 9, 11, and then 11 to 12.
    assertEquals("1\n3\nk = 3\nk = 11\nk = 12\nbig\n",
        run("for {i in I} { if i = 2 then continue; if i = 3 then { print i; break; } print i; }\n"
            + "param k;\nlet k := 0;\nrepeat while k < 3 { let k := k + 1; };\ndisplay k;\n"
            + "repeat { let k := k + 2; } until k >= 10;\ndisplay k;\n"
            + "repeat until k >= 12 { let k := k + 1; };\ndisplay k;\n"
            + "if k > 5 then print 'big'; else print 'small';\n"));
  }

  @Test
  public void declarationChecksAndCheckStatement() throws Exception {
    assertEquals("s1:8:1: Error: n is not integer\ns1:9:1: Error: r[2] is not >= 0.0\n"
        + "s1:14:1: Error: check failed: p[i] <= 5\n",
        TestUtil.run("set I := {1, 2};\nparam n integer > 0;\nparam r {I} >= 0;\n"
            + "data;\nparam n := 2.5;\nparam r := 1 3 2 -1;\nmodel;\ndisplay n;\ndisplay r;\n"
            + "param p {i in I} := 3 + i;\ncheck {i in I}: p[i] <= 5;\n"
            + "check;\nlet p[2] := 7;\ncheck;\n"));
  }

  @Test
  public void options() throws Exception {
    assertEquals("option solver cplex;\ns1:2:1: Error: Non-numeric value for option "
        + "relax_integrality: abc\noption solver cbc;\noption relax_integrality 1;\n",
        TestUtil.run("option solver;\noption relax_integrality abc;\n"
            + "option solver cbc, relax_integrality 1;\noption solver, relax_integrality;\n"));
  }

  @Test
  public void resetThenReadTheModelAgain() throws Exception {
    assertEquals("set I := 1 2 3;\ns1:15:9: Error: I is not defined\nset I := 1 2 3;\n",
        run("display I;\nreset;\ndisplay I;\n" + MODEL + "display I;\n"));
  }

  @Test
  public void problemsSwitch() throws Exception {
    // P holds x, cost and c1. y enters through cost, so _nvars is 4 and c1 is the only constraint.
    assertEquals("_nvars = 4\n_varname [*] :=\n1  x[1]\n2  x[2]\n3  x[3]\n4  y\n;\n_nvars = 4\n"
        + "_ncons = 1\n",
        run("problem P: x, cost, c1;\ndisplay _nvars, _varname;\nproblem Initial;\n"
            + "display _nvars;\nproblem P;\ndisplay _ncons;\n"));
  }

  @Test
  public void paramDefinedThroughItsOwnEarlierMembers() throws Exception {
    // f[k] = k*f[k-1] gives 1 1 2 6, and fib[8] = 21. After let n := 1, f covers only 0..1. e
    // fails on zz and so stays undefined.
    assertEquals("f [*] :=\n0  1\n1  1\n2  2\n3  6\n;\nfib[8] = 21\n"
        + "s1:7:33: Error: zz is not defined\ns1:8:9: Error: e is not defined\n"
        + "f [*] :=\n0  1\n1  1\n;\n# 1 entity depends on n:\nf\n\n",
        TestUtil.run("param n := 3;\nparam f {k in 0..n} := if k = 0 then 1 else k * f[k-1];\n"
            + "param fib {k in 1..8} := if k <= 2 then 1 else fib[k-1] + fib[k-2];\n"
            + "display f;\ndisplay fib[8];\nlet n := 1;\n"
            + "param e {k in 1..2} := e[k-1] + zz;\ndisplay e;\ndisplay f;\nxref n;\n"));
  }

  @Test
  public void readFromFileAndMissingData() throws Exception {
    String f = path("vals.txt");
    Files.write(new File(f).toPath(), "7\n8\n".getBytes());
    assertEquals("p[1] = 7\np[2] = 8\ns1:19:1: Error: no value for z[2]\nz[1] = 1\n",
        run("read p[1], p[2] < '" + f + "';\ndisplay p[1], p[2];\n"
            + "param z {I};\ndata;\nparam z := 1 1;\nmodel;\ndisplay z[2];\ndisplay z[1];\n"));
  }

  @Test
  public void noExecDumpsClassesWithoutRunning() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    SAMPL sampl = new SAMPL();
    sampl.setOut(new PrintStream(bytes, true));
    IdentifierTable ids = new IdentifierTable(false);
    // The last two flags make the interpreter print the generated classes instead of running them,
    // and any diagnostic fails the test.
    Interpreter interpreter = new Interpreter(sampl, d -> fail(d.getMessage()), false, true);
    new Parser(new Sema(d -> fail(d.getMessage()), interpreter, ids, () -> "."), ids,
        d -> fail(d.getMessage())).parse(Source.newStringSource("s", "param n := 3;\ndisplay n;\n"),
        false);
    sampl.close();
    String out = bytes.toString();
    assertTrue(out, out.contains("public class entities/n extends sampl/lang/Parameter"));
    assertTrue(out, out.contains("LDC \"n = \""));
    // The dump contains the class and the constant string but no "n = 3" line, so display never
    // ran.
    assertFalse(out, out.contains("n = 3\n"));
  }
}
