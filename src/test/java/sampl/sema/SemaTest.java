/*
 * Tests semantic analysis. check() parses text through Sema, fails the test on any diagnostic and
 * keeps each checked item it passes on; body() returns an item's expression, taken from a
 * parameter's first attribute, an objective or a constraint. The remaining tests compare the
 * messages TestUtil.run reports in CHECK mode or call Sema.openSource directly.
 */
package sampl.sema;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import sampl.Source;
import sampl.TestUtil;
import sampl.ast.*;
import sampl.lang.SAMPL;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.types.Types;

public class SemaTest {
	private final List<Node> items = new ArrayList<>();

	private void check(String text) throws Exception {
		IdentifierTable ids = new IdentifierTable(false);
		// Both Sema and the parser fail on the first diagnostic, so check() is only for text that
		// must be error-free.
		Sema sema = new Sema(d -> fail(d.getMessage()), new EmptyASTConsumer() {
			@Override
			public void onItem(Node n) { items.add(n); }
		}, ids, () -> ".");
		new Parser(sema, ids, d -> fail(d.getMessage())).parse(Source.newStringSource("t", text), false);
	}

	private Expr body(int item) {
		Node n = items.get(item);
		return n instanceof ParameterDecl p ? ((UnaryAttr) p.getAttrs().get(0)).getArg()
				: n instanceof ObjectiveDecl o ? o.getExpr() : ((ConstraintDecl) n).getExpr();
	}

	@Test
	public void dummiesAreScopedByIndexing() throws Exception {
		check("set I; set J {I};\n"
				+ "param q {i in I, j in J[i]} := i;\n" // scope starts at the part
				+ "param r := sum {i in I} sum {i in J[i]} i;\n"); // inner shadows outer
		IteratedExpr outer = (IteratedExpr) body(3), inner = (IteratedExpr) outer.getArg();
		BinaryExpr outerPart = (BinaryExpr) outer.getIndexing().getParts().get(0);
		BinaryExpr innerPart = (BinaryExpr) inner.getIndexing().getParts().get(0);
		SubscriptExpr j = (SubscriptExpr) innerPart.getRHS();
		// The i in J[i] still refers to the outer dummy, while the inner sum's argument refers to
		// the inner one.
		assertSame(outerPart.getLHS(), j.getSubscripts().get(0).getTarget());
		assertSame(innerPart.getLHS(), inner.getArg().getTarget());
		assertEquals(Types.SYMBOLIC, inner.getArg().getType());
		Decl q = (Decl) items.get(2);
		// q's two indexing parts give it dimension 2, even though j's set depends on i.
		assertEquals("map", q.getType().toString());
		assertEquals(2, q.getIndexing().getDimension());
		assertEquals("t:4:9: Error: i is not defined\n",
				TestUtil.run(new SAMPL(), TestUtil.Mode.CHECK, "set I;\nfor {i in I} display i;\n"
						+ "param p {k in I} default k;\ndisplay i;\n").replace("s1", "t"));
	}

	@Test
	public void mixedExpressionsGetTheTypesCodegenNeeds() throws Exception {
		// Item numbers used below: z is 4, c is 8 and the display statement is 9.
		check("set I; param p {I}; param s symbolic; var x {I};\n"
				+ "minimize z: sum {i in I} (p[i] * x[i] + p[i]);\n"
				+ "scenarioset S; param d {S}; var y {S};\n"
				+ "subject to c {s in S}: y[s] >= d[s];\n"
				+ "display x[1] + 1, if 1 then s else 2, 'a' & 1, x[1].lb, expectation {s in S} d[s];\n");
		IteratedExpr sum = (IteratedExpr) body(4);
		BinaryExpr add = (BinaryExpr) ((ParenExpr) sum.getArg()).getItem(0);
		BinaryExpr mul = (BinaryExpr) add.getLHS();
		assertEquals(Types.EXPR, sum.getType());
		assertEquals(Types.EXPR, add.getType());
		// A parameter times a variable makes the product, the sum with p[i] and the whole sum
		// EXPR.
		assertEquals(Types.NUMERIC, mul.getLHS().getType());
		assertEquals(Types.VARIABLE, mul.getRHS().getType());
		BinaryExpr rel = (BinaryExpr) body(8);
		assertEquals(Types.LOGICAL, rel.getType());
		assertEquals(Types.VARIABLE, rel.getLHS().getType());
		assertEquals(Types.EXPR, rel.getRHS().getType()); // read through getStochastic
		assertEquals(Types.SCENARIO, ((SubscriptExpr) rel.getRHS()).getSubscripts().get(0).getType());
		Indexing cs = ((Decl) items.get(8)).getIndexing();
		// The scenario dummy s is the first indexing part, hence sub-index 0.
		assertTrue(cs.hasScenarioIndex() && cs.getScenarioSubIndex() == 0);
		List<Expr> args = ((OutputStmt) items.get(9)).getArgs();
		// In display every argument gets a value type: the variable expression and the suffix
		// become numbers, the if with a symbolic branch is symbolic, and & gives a string.
		Object[] types = {Types.NUMERIC, Types.SYMBOLIC, Types.STRING, Types.NUMERIC, Types.NUMERIC};
		for (int i = 0; i < types.length; ++i)
			assertEquals(args.get(i).toString(), types[i], args.get(i).getType());
		SuffixExpr lb = (SuffixExpr) args.get(3);
		assertEquals(Types.VARIABLE, lb.getReference().getType());
		assertFalse(lb.getSuffix().isInternal());
	}

	@Test
	public void eachErrorIsReportedOnceAtItsPlace() throws Exception {
		String out = TestUtil.run(new SAMPL(), TestUtil.Mode.CHECK, "set I; param p {I}; var x {I};\n"
				+ "display foo;\n"
				+ "param p;\n"
				+ "display p[1, 2];\n"
				+ "display I + 1;\n"
				+ "display 3 union I;\n"
				+ "set K := {i in I: x[i] > 0};\n"
				+ "param w := x[1];\n"
				+ "display sqrt(1, 2), card(3);\n"
				+ "break;\n"
				+ "display p[1];\n");
		assertEquals("s1:2:9: Error: foo is not defined\n"
				+ "s1:3:1: Error: p is already defined\n"
				+ "s1:4:9: Error: p needs 1 subscript, not 2\n"
				+ "s1:5:9: Error: set used where a number is needed\n"
				+ "s1:6:9: Error: number used where a set is needed\n"
				+ "s1:7:19: Error: variable in a set expression\n"
				+ "s1:8:12: Error: variable not allowed here\n"
				+ "s1:9:9: Error: wrong number of arguments to sqrt\n"
				+ "s1:9:26: Error: number used where a set is needed\n"
				+ "s1:10:1: Error: break outside a loop\n", out);
	}

	@Test
	public void modelFilesAreFoundInTheIncludeFolders() throws Exception {
		File dir = Files.createTempDirectory("sema").toFile();
		Files.writeString(new File(dir, "m.mod").toPath(), "param n;");
		// The folder list is split on spaces, and the missing folder before dir does not stop
		// m.mod being found; a file found in no folder gives null.
		Sema sema = new Sema(d -> {}, new EmptyASTConsumer(), new IdentifierTable(false),
				() -> "nosuch " + dir);
		assertNotNull(sema.openSource("m.mod"));
		assertNull(sema.openSource("other.mod"));
	}
}
