package sampl.lang;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sampl.TestUtil;

/**
 * One robust constraint with two uncertain coefficients, a[1] in [1, 3] and a[2] in [2, 4]:
 * maximize x1 + x2, -1 <= x <= 3. Nominal 2x1 + 3x2 <= 10 gives 13/3; Soyster's 3x1 + 4x2 <= 10
 * gives 3.25; Bertsimas and Sim with Gamma 1 (2x1 + 3x2 + max(x1, x2) <= 10) gives 10/3.
 */
public class RobustTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MODEL = "param a{j in 1..2} ~ [j, j + 2];\n"
            + "var x{1..2} >= -1, <= 3; maximize z: x[1] + x[2];\n"
            + "robust subject to c: sum{j in 1..2} a[j]*x[j] <= 10;\n"
            + "option solver nlsolve, solver_msg 0;\n";
    private static final String EXPAND = "s.t. c:\n\t[1, 3] * x[1] + [2, 4] * x[2] <= 10;\n";

    private String write(String options) throws Exception {
        String out = TestUtil.run(MODEL + options + "option auxfiles rc; write g"
                + new File(tmp.getRoot(), "r") + "; expand c;");
        assertEquals(EXPAND, out);
        return read("r.col") + "|" + read("r.row") + "|" + read("r.nl");
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    @Test
    public void nominalForm() throws Exception {
        assertEquals(EXPAND + "43333\n" + EXPAND,
                TestUtil.run(MODEL + "expand c; solve; print round(1e4 * z); expand c;"));
        assertTrue(write("").startsWith("x[1]\nx[2]\n|c\nz\n|"));
    }

    @Test
    public void soysterIsWorstCase() throws Exception {
        // x may be negative, so |x_j| goes through u_j >= x_j, u_j >= -x_j.
        assertTrue(write("option robustform Soyster;\n").startsWith(
                "x[1]\nx[2]\n_x[1]\n_x[2]\n|c\n_c[1]\n_c[2]\n_c[3]\n_c[4]\nz\n|"));
        assertEquals("32500\n" + EXPAND, TestUtil.run(MODEL
                + "option robustform Soyster; solve; print round(1e4 * z); expand c;"));
    }

    @Test
    public void scaledAndNegatedCoefficientsConvert() throws Exception {
        // -2*a[j] reaches the converter as a sum times x[j]; the row is c times -2.
        assertEquals("32500\n", TestUtil.run(MODEL.replace("a[j]*x[j] <= 10", "-2*a[j]*x[j] >= -20")
                + "option robustform Soyster; solve; print round(1e4 * z);"));
    }

    @Test
    public void occurrencesOfOneCoefficientAddUpBeforeProtection() throws Exception {
        // a[1]*x[1] twice is 2a[1] in [2, 6]: 4x1 + 2x2 + 2|x1| <= 10; a[2]*x[2] cancels.
        assertEquals("36667\n", TestUtil.run(MODEL.replace("sum{j in 1..2} a[j]*x[j] <= 10",
                "a[1]*x[1] + a[1]*x[1] + 2*x[2] + a[2]*x[2] - a[2]*x[2] <= 10")
                + "option robustform Bertsimas_Sim, robust_gamma 1; solve; print round(1e4 * z);"));
    }

    @Test
    public void bertsimasSimBudget() throws Exception {
        // The default budget is the number of uncertain coefficients: Soyster's optimum.
        assertEquals("33333\n32500\n", TestUtil.run(MODEL + "option robustform Bertsimas_Sim;\n"
                + "option robust_gamma 1; solve; print round(1e4 * z);\n"
                + "option robust_gamma ''; solve; print round(1e4 * z);"));
        // z, p_1, p_2 and the two |x_j|; z + p_j >= |x_j| and the four rows of the |x_j|.
        assertTrue(write("option robustform Bertsimas_Sim;\n").contains(
                "_x[5]\n|c\n_c[1]\n_c[2]\n_c[3]\n_c[4]\n_c[5]\n_c[6]\nz\n|"));
    }

    @Test
    public void benTalNemirovskiIsNonlinear() throws Exception {
        // Per term u_j and z_j; the row holds 2*(z_1^2 + z_2^2)^0.5.
        String s = write("option robustform BenTal_Nemirovski, robust_omega 2;\n");
        assertTrue(s, s.contains(" 6 5 1 0 0\t# vars, constraints, objectives, ranges, eqns\n"
                + " 1 0\t# nonlinear constraints, objectives"));
        assertTrue(s, s.contains("C0\no2\nn2\no5\no0\no5\nv3\nn2\no5\nv5\nn2\nn0.5\n"));
    }

    @Test
    public void unknownFormIsReported() throws Exception {
        assertEquals("s1:5:27: Error: Unknown RobustForm 'nosuch'. Possible values: '', 'Soyster',"
                + " 'BenTal_Nemirovski', 'Bertsimas_Sim'\n",
                TestUtil.run(MODEL + "option robustform nosuch; write gnosuch;"));
    }
}
