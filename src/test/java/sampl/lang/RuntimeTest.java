/*
 * Builds a small minimisation problem in code, the way generated entity classes do, then checks
 * its expanded text, its .nl, .mps and name files, option handling, predefined entities,
 * piecewise-linear writing, solution reading, missing-data errors and ExprBuilder arithmetic.
 * build() fills the shared fields s, x and y, and most tests call it first; the others make their
 * own SAMPL. Written files go to a per-test temporary folder and are read back as text with
 * read().
 */
package sampl.lang;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sampl.Integrality;
import sampl.SAMPLException;
import sampl.Util;

/**
 * Builds in code, as generated entity classes do: minimize cost: 2*x[1] + 3*x[2] + y + 1;
 * s.t. range: 1 <= x[1] + x[2] <= 8; s.t. eq: x[1] - y = 2; with x in [0, 10], y integer in [0, 5].
 */
public class RuntimeTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so file names like
     * p.nl never clash between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String NL = Util.NEWLINE;
    private SAMPL s;
    private VariableMap x, y;

    /**
     * Turns the checked SAMPLException into an AssertionError, so a lookup can be written inline
     * as an argument, even inside the init() overrides, and still fails the test.
     */
    static Variable v(VariableMap m, Object key) {
        try {
            return m.get(key);
        } catch (SAMPLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * x and y are assigned inside the addEntity calls so the later objective and constraint bodies
     * can look their variables up. The row order seen in the .row file (range, eq, cost) follows
     * from this build.
     */
    private void build() throws SAMPLException {
        s = new SAMPL();
        s.addEntity(x = new VariableMap(s, "x") {
            @Override protected void init() {
                // Keys 1.0 and 2.0 become the subscripts x[1] and x[2]; y below uses a null key
                // and prints without brackets.
                addVariable(1.0, 0, 10, 0);
                addVariable(2.0, 0, 10, 0);
            }
        });
        s.addEntity(y = new VariableMap(s, "y", Integrality.INTEGER) {
            @Override protected void init() { addVariable(null, 0, 5, 0); }
        });
        s.addEntity(new ObjectiveMap(s, "cost", false) {
            @Override protected void init() {
                ExprBuilder eb = new ExprBuilder();
                // mul returns the previous multiplier, and setMultiplier restores it after the
                // term is added. Only x[1] is scaled here, which gives 2*x[1].
                double m = eb.mul(2);
                eb.add(v(x, 1.0));
                eb.setMultiplier(m);
                m = eb.mul(3);
                eb.add(v(x, 2.0));
                eb.setMultiplier(m);
                eb.add(v(y, null));
                eb.add(1);
                addObjective(null).setExpr(eb);
            }
        });
        s.addEntity(new ConstraintMap(s, "range", false) {
            @Override protected void init() {
                ExprBuilder eb = new ExprBuilder();
                eb.add(v(x, 1.0));
                eb.add(v(x, 2.0));
                // Bounds 1 and 8 make this a range constraint; it is counted as a range in the .nl
                // header and gets a RANGES entry in the MPS file.
                addConstraint(null, 0).setExpr(eb, 1, 8);
            }
        });
        s.addEntity(new ConstraintMap(s, "eq", false) {
            @Override protected void init() {
                ExprBuilder eb = new ExprBuilder();  // x[1] = y + 2 as x[1] - (y + 2) = 0
                eb.add(v(x, 1.0));
                // Each neg flips the sign of every term added after it, so the second neg restores
                // the positive sign. The builder holds x[1] - y - 2, and with both bounds 0 the
                // constant moves to the right: x[1] - y = 2.
                eb.neg();
                eb.add(v(y, null));
                eb.add(2);
                eb.neg();
                addConstraint(null, 0).setExpr(eb, 0, 0);
            }
        });
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    @Test
    public void expandShowsObjectiveAndConstraints() throws Exception {
        build();
        StringWriter w = new StringWriter();
        s.expand(w);
        // The constants are printed as the model author would write them: +1 stays in the
        // objective, while the constraint constants appear as bounds.
        assertEquals("minimize cost:" + NL + "\t2*x[1] + 3*x[2] + y + 1;" + NL
                + "s.t. range:" + NL + "\t1 <= x[1] + x[2] <= 8;" + NL
                + "s.t. eq:" + NL + "\tx[1] - y = 2;" + NL, w.toString());
    }

    @Test
    public void writesNlMpsAndAuxFiles() throws Exception {
        build();
        // rc asks write to also produce the .row and .col files of constraint and variable names
        // checked below.
        s.setOption("auxfiles", "rc");
        String base = new File(tmp.getRoot(), "p").getPath();
        // The leading letter picks the format (g for .nl, m for MPS below), and the rest is the
        // file stub that extensions are added to.
        s.write("g" + base);
        String nl = read("p.nl");
        // Three variables, two constraints, one objective, one range (range) and one equality
        // (eq).
        assertTrue(nl.contains(" 3 2 1 1 1\t# vars, constraints, objectives, ranges, eqns"));
        // y is the only integer variable, so it is the one discrete variable counted.
        assertTrue(nl.contains(" 0 1 0 0 0\t# discrete variables"));
        // The bounds segment lists range as 1..8 and eq with right-hand side 2, which is the
        // constant moved out of x[1] - y - 2.
        assertTrue(nl.contains("r" + NL + "0 1 8" + NL + "4 2" + NL));
        assertTrue(nl.contains("O0 0" + NL + "n1" + NL));
        // Objective gradient: coefficients 2, 3 and 1 for the variables in column order x[1],
        // x[2], y. The constant 1 appears as n1 in the objective segment above.
        assertTrue(nl.contains("G0 3" + NL + "0 2" + NL + "1 3" + NL + "2 1" + NL));
        assertEquals("x[1]" + NL + "x[2]" + NL + "y" + NL, read("p.col"));
        // Constraints come before the objective in the row file.
        assertEquals("range" + NL + "eq" + NL + "cost" + NL, read("p.row"));
        s.write("m" + base);
        String mps = read("p.mps");
        assertTrue(mps.contains(" E  R0002"));
        // The range width is 8 - 1 = 7.
        assertTrue(mps.contains("RANGES" + NL + "    RANGE     R0001     7"));
        // y (column 3) sits inside an integer marker block, and its coefficient in eq (row 2) is
        // -1.
        assertTrue(mps.contains("'MARKER'                 'INTORG'" + NL + "    C0003     R0002     -1"));
    }

    @Test
    public void optionsListShowSet() throws Exception {
        s = new SAMPL();
        StringWriter w = new StringWriter();
        // Output of the option commands is captured through s.out; the flush below is needed
        // before w is read.
        s.out = new PrintWriter(w);
        s.setOption("solver", "nlsolve");
        // A call with only a name prints the current setting, a call with a value sets it, and
        // option() with no arguments lists every option.
        s.option(null, "solver");
        s.option(null, "nl_permute", 1.0);
        s.option();
        s.out.flush();
        assertTrue(w.toString().startsWith("option solver nlsolve;" + NL));
        assertTrue(w.toString().contains("option nl_permute 1;" + NL));
        try {
            // relax_integrality takes only a number, so a word is rejected with a message naming
            // the option and the value.
            s.option(null, "relax_integrality", "yes");
            fail();
        } catch (SAMPLException e) {
            assertEquals("Non-numeric value for option relax_integrality: yes", e.getMessage());
        }
    }

    @Test
    public void predefinedEntitiesFollowCurrentProblem() throws Exception {
        build();
        // Predefined entities are read from the current problem; name lookups are 1-based, so
        // _varname[3] is y and _conname[2] is eq.
        assertEquals(3.0, s.getEntity("_nvars").get(null));
        assertEquals("y", s.getEntity("_varname").get(3.0));
        assertEquals("eq", s.getEntity("_conname").get(2.0));
        assertEquals(2.0, ((Parameter) s.getEntity("_ncons")).getValue(null), 0);
        assertEquals("cost", s.getEntity("_objname").get(1.0));
        // After reset the counts drop to zero, and a variable added afterwards shows up at once
        // without any other call.
        s.reset();
        assertEquals(0.0, s.getEntity("_nvars").get(null));
        s.addEntity(new VariableMap(s, "z") {
            @Override protected void init() { addVariable(null, 0, 1, 0); }
        });
        assertEquals(1.0, s.getEntity("_nvars").get(null));
        assertSame(s.getVariable("z").get(null), s.getEntity("_var").get(1.0));
        // No solve has happened yet, so solve_result is still "?".
        assertEquals("?", s.getEntity("solve_result").get(null));
    }

    @Test
    public void piecewiseLinearObjectiveIsLinearizedOnWriting() throws Exception {
        s = new SAMPL();
        VariableMap z = VariableMap.newVariable(s, "z", 0, 10, 0).map();
        s.addEntity(z);
        // Breakpoints 2 and 5 with slopes -1, 1 and 3 applied to z.
        PiecewiseLinear pl = new PiecewiseLinear(new double[] {2, 5}, new double[] {-1, 1, 3}, v(z, null));
        ObjectiveMap f = new ObjectiveMap(s, "f", false) {
            @Override protected void init() {
                ExprBuilder eb = new ExprBuilder();
                eb.add(pl);
                addObjective(null).setExpr(eb);
            }
        };
        s.addEntity(f);
        String base = new File(tmp.getRoot(), "pl").getPath();
        s.write("g" + base);
        // By default writing linearizes the function: three more variables and one equation are
        // added to z.
        assertTrue(read("pl.nl").contains(" 4 1 1 0 1\t# vars"));
        assertTrue(read("pl.nl").contains("b" + NL + "0 0 10" + NL + "1 2" + NL + "0 0 3" + NL + "2 0" + NL));
        Objective o = f.get(null);
        // Linearization only changes the written file; the objective still holds the
        // piecewise-linear node and has no linear part.
        assertSame(pl, o.getNonlinear());
        assertNull(o.getLinear());
        // With pl_linearize 0 the function is written as an o64 node carrying its breakpoints and
        // slopes, and only z remains as a variable.
        s.setOption("pl_linearize", 0.0);
        s.write("g" + base);
        assertTrue(read("pl.nl").contains(" 1 0 1 0 0\t# vars"));
        assertTrue(read("pl.nl").contains("O0 0" + NL + "o64" + NL + "3" + NL + "n-1" + NL + "n2" + NL));
        v(z, null).setValue(6);
        // Traced from 0: slope -1 up to 2 gives -2, slope 1 up to 5 adds 3, slope 3 up to 6 adds
        // 3, which makes 4.
        assertEquals(4, o.eval(), 0); // 3*6 - 14
    }

    @Test
    public void solutionReadsValuesDualsAndResult() throws Exception {
        build();
        File sol = tmp.newFile("p.sol");
        Files.write(sol.toPath(), String.join("\n", "stand-in: optimal", "", "Options", "3", "1",
                "1", "0", "2", "2", "3", "3", "0", "2", "2", "0", "0", "objno 0 0", "").getBytes());
        // The assertions show what solution takes from the file: variable values, reduced costs,
        // constraint duals and solve result number 0.
        s.solution(sol.getPath());
        assertEquals(2, x.getValue(1.0), 0);
        assertEquals(3, v(x, 2.0).rc(), 0);
        assertEquals(3, v(y, null).rc(), 0);
        Constraint eq = s.getConstraint("eq").get(null);
        assertEquals(2, eq.dual(), 0);
        assertEquals(2, eq.body(), 0);
        // The objective value is derived from the variable values just read.
        assertEquals(5, s.getObjective("cost").getValue(null), 0);
        assertEquals("solved", s.getEntity("solve_result").get(null));
        assertEquals(0.0, s.getEntity("solve_result_num").get(null));
    }

    @Test
    public void missingDataNamesTheItem() throws Exception {
        s = new SAMPL();
        Parameter p = new Parameter(s, "p", false) {
            @Override protected void init() {
                // Key 1 has the default 5, while key 3 is listed with null, so asking for p[3]
                // fails with a message naming the item.
                putDefault(1.0, 5.0);
                putDefault(3.0, null);
            }
        };
        s.addEntity(p);
        try {
            p.get(3.0);
            fail();
        } catch (SAMPLException e) {
            assertEquals("no value for p[3]", e.getMessage());
        }
        p.insert(Double.valueOf(3), 7.0);  // data, kept when p is recomputed
        // invalidate makes p recompute its defaults, and the inserted 7 survives that.
        p.invalidate();
        assertEquals(7.0, p.get(3.0));
    }

    @Test
    public void builderScalesNegatesAndCombines() throws Exception {
        build();
        Variable x1 = v(x, 1.0), y1 = v(y, null);
        // Expanded this is x[1] - 5.75*y - 1: 2*x[1] - 6*y - x[1] - 1 + 0.25*y.
        ExprBuilder eb = new ExprBuilder();  // 2*(x[1] - 3*y) - (x[1] + 1) + y/4
        // The multiplier goes 2, then -2 after neg, then -6 for y; setMultiplier(m2) brings back
        // -2 and neg makes it 2, setMultiplier(m) gives 1, neg gives -1 for x[1] + 1, the next neg
        // gives 1, and div(4) gives 0.25 for the last y.
        double m = eb.mul(2);
        eb.add(x1);
        eb.neg();
        double m2 = eb.mul(3);
        eb.add(y1);
        eb.setMultiplier(m2);
        eb.neg();
        eb.setMultiplier(m);
        eb.neg();
        eb.add(x1);
        eb.add(1);
        eb.neg();
        m = eb.div(4);
        eb.add(y1);
        eb.setMultiplier(m);
        // Without merging the four added terms stay separate; merging sums them by variable,
        // giving 2 - 1 = 1 for x[1] and -6 + 0.25 = -5.75 for y.
        assertEquals(4, eb.getLinear(false).size());
        List<LinearTerm> lin = eb.getLinear(true);
        assertEquals(2, lin.size());
        assertEquals(1, lin.get(0).getCoefficient(), 0);
        assertEquals(-5.75, lin.get(1).getCoefficient(), 0);
        assertEquals(-1, eb.getConstant(), 0);
        assertNull(eb.getNonlinear());
        // A product of two variables cannot be a linear term, so it becomes the nonlinear part.
        eb.add(BinaryExpr.mul(x1, y1));
        assertTrue(eb.getNonlinear() instanceof BinaryExpr);
    }

    @Test
    public void setExprMovesConstantIntoBounds() throws Exception {
        build();
        ExprBuilder eb = new ExprBuilder();  // x[1] + 3 <= 10
        eb.add(v(x, 1.0));
        eb.add(3);
        Constraint c = s.getConstraint("range").get(null);
        // The constant 3 is subtracted from each finite bound: 10 - 3 = 7, and with lower bound 1
        // below, 1 - 3 = -2.
        c.setExpr(eb, Double.NEGATIVE_INFINITY, 10);
        assertEquals("s.t. range: x[1] <= 7;", c.toString());
        c.setExpr(eb, 1, 10);
        assertEquals(-2, c.lb(), 0);
        assertEquals(7, c.ub(), 0);
    }
}
