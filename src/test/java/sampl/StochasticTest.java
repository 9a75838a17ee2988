/*
 * Runs the two-stage scenario model MODEL through TestUtil.run and checks expectation and
 * probability values, the SMPS core, time and stochastic files written from it, solving with the
 * fortsp solver option, reading a solution back, and splitting one SMPS file. Scenario s1's values
 * make up the core, and each other scenario lists only the entries that differ from it.
 */
package sampl;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sampl.lang.Translator;

/**
 * A two-stage model with three scenarios: first-stage x, recourse y with a random bound, random
 * demand d, cost q and coefficient a. Rows and columns are declared second stage first.
 */
public class StochasticTest {
    /**
     * Each test gets a fresh folder that is removed afterwards, so files written by one test
     * cannot be read by another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The scenario data is P = 0.3, 0.5, 0.2; d = 4, 6, 8; q = 3, 1, 5; a = 1, 1, 0.5. Every
     * scenario-dependent number asserted below comes from these values.
     */
    private static final String MODEL = "scenarioset S; probability P {S}; tree T := twostage;\n"
            + "param d {S}; param q {S}; param a {S};\n"
            + "var y {s in S} >= 0, <= 2*d[s]; var x >= 0;\n"
            + "minimize cost: x + expectation {s in S} q[s]*y[s];\n"
            + "s.t. dem {s in S}: a[s]*x + y[s] >= d[s]; s.t. cap: x <= 3;\n"
            + "data; set S := s1 s2 s3; param P := s1 0.3 s2 0.5 s3 0.2;\n"
            + "param: d q a := s1 4 3 1 s2 6 1 1 s3 8 5 0.5; model;\n";

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    @Test
    public void expectationAndProbabilityWeighScenarios() throws Exception {
        // The expectation is 0.3*4 + 0.5*6 + 0.2*8 = 5.8. Only s2 and s3 have d > 5, so the
        // probability is 0.5 + 0.2 = 0.7.
        assertEquals("expectation {s in S} d[s] = 5.8\nprobability {s in S: d[s] > 5} = 0.7\n",
                TestUtil.run(MODEL
                        + "display expectation {s in S} d[s], probability {s in S: d[s] > 5};"));
    }

    @Test
    public void withVariablesTheyAreExpectationsAtTheValues() throws Exception {
        // With x := 7, x >= d holds for s1 and s2, giving 0.8. The expectation of 7d - 1 is 0.3*27
        // + 0.5*41 + 0.2*55 = 39.6.
        assertEquals("pr = 0.8\ne = 39.6\n", TestUtil.run(MODEL
                + "maximize pr: probability {s in S: x >= d[s]};\n"
                + "minimize e: expectation {s in S} (d[s]*x - 1); let x := 7; display pr, e;"));
    }

    @Test
    public void unknownTreeKind() throws Exception {
        assertEquals("s1:1:1: Error: tree T: unknown kind multistage; use twostage\n",
                TestUtil.run("tree T := multistage;"));
    }

    @Test
    public void writeSplitsCoreTimeAndScenarios() throws Exception {
        assertEquals("", TestUtil.run(MODEL + "write s" + path("name") + ";"));
        // In the core, x is C0001 and cap is R0001 although y and dem are declared first, so
        // columns and rows follow stage order. All coefficients, the right side 4 and the bound 8
        // = 2*d[s1] are s1's.
        assertEquals("NAME          name\nROWS\n L  R0001\n G  R0002\n N  R0003\nCOLUMNS\n"
                + "    C0001     R0001     1\n    C0001     R0002     1\n    C0001     R0003     1\n"
                + "    C0002     R0002     1\n    C0002     R0003     3\nRHS\n"
                + "    B         R0001     3\n    B         R0002     4\nBOUNDS\n"
                + " UP BOUND     C0002     8\nENDATA\n", read("name.cor"));
        assertEquals("TIME          name\nPERIODS\n"
                + "    C0001     R0001                    STAGE1\n"
                + "    C0002     R0002                    STAGE2\nENDATA\n", read("name.tim"));
        // s1 equals the core, so only its SC line appears. s2 shares a = 1 and lists only d, q and
        // the bound 12, while s3 also lists a = 0.5 at C0001 R0002.
        assertEquals("STOCH         name\nSCENARIOS     DISCRETE\n"
                + " SC s1        ROOT      0.3            STAGE2\n"
                + " SC s2        ROOT      0.5            STAGE2\n"
                + "    B         R0002     6\n    C0002     R0003     1\n"
                + " UP BOUND     C0002     12\n"
                + " SC s3        ROOT      0.2            STAGE2\n"
                + "    C0001     R0002     0.5\n    B         R0002     8\n"
                + "    C0002     R0003     5\n"
                + " UP BOUND     C0002     16\nENDATA\n", read("name.sto"));
    }

    /**
     * At s1 the optimum is x = 3, y = 1, giving 3 + 3*1 + 2 = 8. With y = 1 in every scenario,
     * cost is 3 + (0.3*3 + 0.5*1 + 0.2*5) + 2 = 7.4, and the dem dual is q[s1] = 3.
     */
    @Test
    public void solveRunsTheSMPSSolver() throws Exception {
        // The stand-in solves the core (scenario s1), the constant 2 included; cost is the
        // expectation at that solution.
        assertEquals("fortsp: optimal solution; objective 8\nx = 3\ny [*] :=\n?  1\n;\n"
                + "cost = 7.4\ndem.dual [*] :=\n?  3\n;\n",
                TestUtil.run(MODEL.replace("y[s];", "y[s] + 2;")
                        + "option solver fortsp; solve; display x, y, cost, dem.dual;"));
    }

    /**
     * The core objective is 3 + 3*1 + 3 + 10 = 19. Cost is 3 + 10 + 2*(0.9 + 0.5 + 1.0) = 17.8.
     */
    @Test
    public void constantsInsideTheExpectationStayInTheObjective() throws Exception {
        // The core at s1 has the constant 3 + 10; the scenarios fix its column at theirs.
        assertEquals("fortsp: optimal solution; objective 19\ncost = 17.8\n",
                TestUtil.run(MODEL.replace("q[s]*y[s];", "(q[s]*y[s] + q[s] + 10);")
                        + "option solver fortsp; solve; display cost; write s" + path("c") + ";"));
        String sto = read("c.sto");
        // The constant term becomes column C0003, fixed by equal lower and upper bounds at q[s] +
        // 10, which is 11 for s2.
        assertTrue(sto, sto.contains(" SC s2        ROOT      0.5            STAGE2\n"
                + "    B         R0002     6\n    C0002     R0003     1\n"
                + " LO BOUND     C0003     11\n UP BOUND     C0003     11\n"));
    }

    @Test
    public void solutionReadsInStageOrder() throws Exception {
        // Columns x, y and rows cap, dem, as the core has them
        Files.write(new File(tmp.getRoot(), "f.sol").toPath(),
                "fortsp\n\nOptions\n3\n1\n1\n0\n2\n2\n2\n2\n0\n3\n2\n5\nobjno 0 0\n".getBytes());
        // The duals 0 and 3 land on cap and dem, and the values 2 and 5 on x and y, following the
        // core's stage order rather than declaration order.
        assertEquals("x = 2\ny [*] :=\n?  5\n;\ncap.dual = 0\ndem.dual [*] :=\n?  3\n;\n",
                TestUtil.run(MODEL + "solution '" + path("f.sol")
                        + "'; display x, y, cap.dual, dem.dual;"));
    }

    @Test
    public void smpsFileIsSplit() throws Exception {
        Files.write(new File(tmp.getRoot(), "p.smps").toPath(),
                "TIME p\nPERIODS\nENDATA\nNAME p\nROWS\nENDATA\nSTOCH p\nENDATA\n".getBytes());
        // run() calls it after the licence check
        Method split = Translator.class.getDeclaredMethod("splitSMPS", String.class);
        split.setAccessible(true);
        // The null receiver works only because splitSMPS is static, and setAccessible lets a
        // method that is not public be called.
        split.invoke(null, path("p.smps"));
        // Each section goes to the file whose extension matches its header, even though TIME comes
        // first in the input.
        assertEquals("TIME p\nPERIODS\nENDATA\n", read("p.tim"));
        assertEquals("NAME p\nROWS\nENDATA\n", read("p.cor"));
        assertEquals("STOCH p\nENDATA\n", read("p.sto"));
    }
}
