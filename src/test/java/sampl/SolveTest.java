/*
 * Runs small models through TestUtil.run, which returns the printed output. The tests check
 * optima, duals, reduced costs, solve statuses and the files that solve and write produce. Files
 * go into a per-test folder: path builds names inside it to splice into the model text, and read
 * loads them back. Most tests extend the shared model MIN by appending statements.
 */
package sampl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Solves through the stand-in nlsolve (stubs/bin on PATH); the optima are those glpsol finds for
 * the same data, the duals those of the LP with the integers fixed at their optimum.
 */
public class SolveTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so tests can reuse
     * file names.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * At the optimum n=3, so x[1]+x[2] must be at least 1.5. c2 caps x[1] at 1, costing 2, and
     * x[2]=0.5 costs 1.5. With 5*3=15 the total is 18.5; n=4 would cost 20.
     */
    private static final String MIN = "option solver nlsolve;\n"
            + "var x{1..2} >= 0; var n integer >= 0, <= 10;\n"
            + "minimize cost: 2*x[1] + 3*x[2] + 5*n;\n"
            + "s.t. c1: x[1] + x[2] + 2*n >= 7.5; s.t. c2: x[1] <= 1; s.t. c3: x[2] - x[1] <= 3;\n";

    /**
     * The returned path is spliced into model text, either quoted or directly after a write
     * letter.
     */
    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private String read(String name) throws Exception {
        // Decodes the bytes with the platform default charset.
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    @Test
    public void solvesMixedIntegerMinimizeAndMaximize() throws Exception {
        // c1.dual=3 is x[2]'s cost, because x[2] absorbs extra demand. c2.dual=-1 because a higher
        // cap lets cost-2 x[1] replace cost-3 x[2]. With n fixed, n.rc=5-2*3=-1.
        assertEquals("nlsolve: optimal solution; objective 18.5\n"
                + "x [*] :=\n1  1\n2  0.5\n;\nn = 3\ncost = 18.5\nc1.dual = 3\nc2.dual = -1\n"
                + "c3.dual = 0\nx.rc [*] :=\n1  0\n2  0\n;\nn.rc = -1\nsolve_result = solved\n"
                + "solve_result_num = 0\nsolve_exitcode = 0\n",
                TestUtil.run(MIN + "solve; display x, n, cost, c1.dual, c2.dual, c3.dual, x.rc, n.rc,"
                        + " solve_result, solve_result_num, solve_exitcode;"));
        // The data gives rows (6,4,5) and (1,2,1) and bounds 24.5 and 6.3. With k=4, row 1 binds:
        // 4*1.125+5*4=24.5. So r[1].dual=4/4=1, y[1].rc=5-6=-1 and k.rc=7-5=2.
        assertEquals("nlsolve: optimal solution; objective 32.5\n"
                + "y [*] :=\n1  0\n2  1.125\n;\nk = 4\nprofit = 32.5\nr.dual [*] :=\n1  1\n2  0\n;\n"
                + "y.rc [*] :=\n1  -1\n2  0\n;\nk.rc = 2\n",
                TestUtil.run("option solver nlsolve; var y{1..2} >= 0; var k integer >= 0;\n"
                        + "param a{1..2, 1..3}; param b{1..2}; maximize profit: 5*y[1] + 4*y[2] + 7*k;\n"
                        + "s.t. r{i in 1..2}: a[i,1]*y[1] + a[i,2]*y[2] + a[i,3]*k <= b[i];\n"
                        + "data; param a: 1 2 3 := 1 6 4 5 2 1 2 1; param b := 1 24.5 2 6.3; model;\n"
                        + "solve; display y, k, profit, r.dual, y.rc, k.rc;"));
    }

    @Test
    public void infeasibleModel() throws Exception {
        // d caps the sum at 7 while c1 needs 7.5, so no point satisfies both.
        assertEquals("nlsolve: infeasible problem\nsolve_result = infeasible\n",
                TestUtil.run(MIN + "s.t. d: x[1] + x[2] + 2*n <= 7; solve; display solve_result;"));
    }

    @Test
    public void solveSendsSolverOutputToFile() throws Exception {
        // Only the solver's message goes to the file; display still prints to the output.
        assertEquals("n = 3\n", TestUtil.run(MIN + "solve > '" + path("out") + "'; display n;"));
        assertEquals("nlsolve: optimal solution; objective 18.5\n", read("out"));
    }

    @Test
    public void solutionReadsEarlierSolFile() throws Exception {
        // The write g stub makes solve leave s.sol behind. After let sets x[2] to 0, reading that
        // file restores 0.5. solver_msg 0 removes the solver line from the output.
        assertEquals("x[2] = 0\nx[2] = 0.5\n", TestUtil.run(MIN + "option solver_msg 0; write g"
                + path("s") + "; solve; let x[2] := 0; display x[2];\nsolution '" + path("s.sol")
                + "'; display x[2];"));
    }

    @Test
    public void writeKeepsFilesNamedByOutopt() throws Exception {
        TestUtil.run(MIN + "write g" + path("g") + "; write m" + path("m") + "; solve;");
        assertTrue(read("g.nl").startsWith("g3 0 1 0\t# problem g\n 3 3 1 0 0\t"));
        // Both stubs come from one model, so their .nl files differ only in the problem name in
        // the header.
        assertEquals(read("g.nl").replace("problem g", "problem m"), read("m.nl"));
        assertTrue(read("m.sol").endsWith("objno 0 0\n"));
        // glpsol finds the same optimum in the MPS file
        Process p = new ProcessBuilder("glpsol", "--mps", path("m.mps"), "-o", path("m.out")).start();
        assertEquals(0, p.waitFor());
        // R0004 is the objective row, which comes after the three constraints, in the same order
        // as the .row file in the auxfiles test.
        assertTrue(read("m.out").contains("Objective:  R0004 = 18.5 (MINimum)"));
    }

    @Test
    public void mpsFreesAnIntegerColumnAndTakesTheFirstObjectivesConstant() throws Exception {
        // n has no bounds, so its MPS column must be free. The first objective's constant -7 turns
        // the bound 7.5 into a maximum of 0.5, and o2's -3 is ignored.
        TestUtil.run("var n integer; var x >= 0 <= 10; maximize o: n + x - 7; minimize o2: x - 3;\n"
                + "s.t. c: n + x <= 7.5; s.t. d: n >= -2; write m" + path("f") + ";");
        // The --max flag asks glpsol to maximize the objective row.
        Process p = new ProcessBuilder("glpsol", "--mps", path("f.mps"), "--max", "-o", path("f.out")).start();
        assertEquals(0, p.waitFor());
        assertTrue(read("f.out").contains("Objective:  R0003 = 0.5 (MAXimum)"));
    }

    @Test
    public void standInReportsUnboundedAndRoundsIntegerBounds() throws Exception {
        // y is bounded but x is not, and c never limits x from above, so the problem is unbounded
        // with status number 300.
        assertEquals("nlsolve: unbounded problem\nsolve_result_num = 300\n",
                TestUtil.run("option solver nlsolve; var x >= 0; var y >= 0 <= 4; maximize o: x + y;\n"
                        + "s.t. c: x - y >= 1; solve; display solve_result_num;"));
        // For the integer column the bounds 0.5 and 6.5 round inward to 1 and 6. Minimizing x - n
        // then takes n=6 and x=0, giving -6.
        assertEquals("nlsolve: optimal solution; objective -6\nn = 6\n",
                TestUtil.run("option solver nlsolve; var x >= 0 <= 10; var n integer >= 0.5 <= 6.5;\n"
                        + "minimize o: x - n; s.t. c: x + n >= 3; solve; display n;"));
    }

    @Test
    public void auxfilesWritesRowAndColumnNames() throws Exception {
        TestUtil.run(MIN + "option auxfiles rc; write g" + path("a") + ";");
        // Rows list the constraints in declaration order with the objective last.
        assertEquals("c1\nc2\nc3\ncost\n", read("a.row"));
        assertEquals("x[1]\nx[2]\nn\n", read("a.col"));
    }

    @Test
    public void infiniteRightSideLeavesTheRowFree() throws Exception {
        // cap defaults to Infinity, so lim gets no finite bound. y stops at its own bound 10, and
        // the objective is 2*10=20.
        assertEquals("nlsolve: optimal solution; objective 20\ny = 10\nlim.lb = -Infinity\n",
                TestUtil.run("option solver nlsolve; param cap default Infinity; var y >= 0 <= 10;\n"
                        + "maximize o: 2*y; s.t. lim: y <= cap; solve; display y, lim.lb;"));
    }

    @Test
    public void reducedCostsAreTheSolvedObjectives() throws Exception {
        // Profit is solved at x=4, where cap's dual is 3. That gives y.rc=2-3=-1, so the reduced
        // costs follow Profit, not Waste.
        assertEquals("x.rc = 0\ny.rc = -1\n", TestUtil.run("option solver nlsolve; option solver_msg 0;\n"
                + "var x >= 0 <= 10; var y >= 0 <= 10; maximize Profit: 3*x + 2*y;\n"
                + "minimize Waste: 5*x + 7*y; s.t. cap: x + y <= 4; solve; display x.rc, y.rc;"));
    }

    @Test
    public void piecewiseLinearCostIsLinearized() throws Exception {
        // The cost of x has slope -1 up to 3 and slope 2 beyond. At x=3 it is -3, z=2 meets c, and
        // the total is -3+2+2=1.
        assertEquals("nlsolve: optimal solution; objective 1\nx = 3\nz = 2\ncost = 1\n",
                TestUtil.run("option solver nlsolve; var x >= 0, <= 10; var z >= 0;\n"
                        + "minimize cost: <<3; -1, 2>> x + z + 2; s.t. c: x + z >= 5;\n"
                        + "solve; display x, z, cost;"));
    }

    @Test
    public void missingSolverCannotRun() throws Exception {
        // The position s1:5:1 points to solve at the start of the fifth line, just after MIN's
        // four lines. A solver that cannot start sets solve_result to failure.
        assertEquals("s1:5:1: Error: Cannot run program \"nosuch\"\nsolve_result = failure\n",
                TestUtil.run(MIN.replace("nlsolve", "nosuch") + "solve;\ndisplay solve_result;"));
    }
}
