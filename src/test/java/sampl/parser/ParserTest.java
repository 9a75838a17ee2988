/*
 * Tests the parser alone. parse() runs text through a Parser whose action records each item it is
 * handed, together with the line count at that moment, and turns diagnostics into line:column
 * strings. display() parses one display statement and returns its arguments, and tree() prints an
 * expression fully parenthesised so precedence and grouping can be compared as text. Some tests
 * instead use TestUtil.run, where empty output means no errors.
 */
package sampl.parser;

import static org.junit.Assert.*;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import sampl.Integrality;
import sampl.Source;
import sampl.TestUtil;
import sampl.Tuple;
import sampl.ast.*;
import sampl.lang.SAMPL;
import sampl.types.SetType;

public class ParserTest {
	private final List<Node> items = new ArrayList<>();
	private final List<String> diags = new ArrayList<>();
	/**
	 * Shared by every parse in a test, so declarations put here beforehand decide how data
	 * statements are grouped.
	 */
	private final IdentifierTable ids = new IdentifierTable(false);
	/** Lines read so far, and their number when each item was handed over. */
	private int lines;
	/**
	 * Kept in step with items: entry n is the value of lines when item n arrived.
	 */
	private final List<Integer> linesAtItem = new ArrayList<>();

	private void parse(String text) throws Exception {
		parse(new StringReader(text));
	}

	private void parse(Reader reader) throws Exception {
		Action action = new EmptyAction(ids) {
			@Override
			public void onItem(Node item) {
				items.add(item);
				linesAtItem.add(lines);
			}
		};
		// Diagnostics are only recorded, not thrown, so parsing carries on and tests can check
		// recovery.
		new Parser(action, ids, d -> diags.add(d.getLineNumber() + ":" + d.getColumnNumber()))
				.parse(new Source("t", reader), false);
	}

	private List<Expr> display(String args) throws Exception {
		// Clearing items makes index 0 this statement; diags is not cleared, so the check also
		// covers earlier calls in the same test.
		items.clear();
		parse("display " + args + ";");
		assertEquals(Arrays.asList(), diags);
		return ((OutputStmt) items.get(0)).getArgs();
	}

	/** The expression with every operator node in parentheses. */
	private static String tree(Expr e) {
		// A binary node prints as "(lhs kind rhs)" and a unary one as "(kind arg)" with no space;
		// for example -x^2 gives "(-(x ^ 2))".
		if (e instanceof BinaryExpr) {
			BinaryExpr b = (BinaryExpr) e;
			return "(" + tree(b.getLHS()) + " " + b.getKind() + " " + tree(b.getRHS()) + ")";
		}
		if (e instanceof UnaryExpr)
			return "(" + ((UnaryExpr) e).getKind() + tree(((UnaryExpr) e).getArg()) + ")";
		if (e instanceof IteratedExpr) {
			IteratedExpr it = (IteratedExpr) e;
			return "(" + it.getKind() + " " + it.getIndexing() + " " + tree(it.getArg()) + ")";
		}
		return e.toString();
	}

	@Test
	public void parseOnlyKnowsDeclaredDimensions() throws Exception {
		// Without Sema the data table of a three-index param still reads as three indices.
		assertEquals("", TestUtil.run(new SAMPL(), TestUtil.Mode.PARSE, "set I; set J; set K; "
				+ "param p {I, J, K};\ndata;\nset I := i1 i2; set J := j1; set K := k1 k2;\n"
				+ "param p : k1 k2 :=\n i1 j1 1 2\n i2 j1 3 4;\n"));
		// A tuple of dummies, dimen and a within set give each part its dimension.
		assertEquals("", TestUtil.run(new SAMPL(), TestUtil.Mode.PARSE, "set IJ dimen 2; set K; set N;\n"
				+ "set A within N cross N; param p {(i,j) in IJ, K}; param r {IJ, K}; param c {A};\n"
				+ "data;\nparam p := a b x 1  c d y 2;\nparam r := a b x 1;\nparam c := a b 5  b c 7;\n"));
	}

	@Test
	public void bracesOfSetNamesAreAnIndexing() throws Exception {
		// {O, D} with no dummies is an indexing over pairs, so L holds pairs and card counts 2 * 3
		// = 6 of them.
		assertEquals("set L := (a,x) (b,z);\ncard({O, D}) = 6\n", TestUtil.run("set O; set D;\n"
				+ "set L within {O, D};\ndata; set O := a b; set D := x y z; set L := (a,x) (b,z);\n"
				+ "model; display L, card({O, D});"));
	}

	@Test
	public void operatorPrecedence() throws Exception {
		// Each pair is the display text and its expected tree. The second shows ^ grouping to the
		// right, and the fourth shows sum taking only x[i] * y while the + 1 stays outside.
		String[][] cases = {
			{ "-x^2", "(-(x ^ 2))" }, { "2^3^-1", "(2 ^ (3 ^ (-1)))" },
			{ "a + b * c - d mod e", "((a + (b * c)) - (d mod e))" },
			{ "sum {i in I} x[i] * y + 1", "((sum {i in I} (x[i] * y)) + 1)" },
			{ "not a or b and c", "((not a) or (b and c))" },
			{ "s & t + 1", "(s & (t + 1))" },
			{ "A union B cross C diff D", "((A union (B cross C)) diff D)" },
			{ "x in A union B && y not in S", "((x in (A union B)) and (y not in S))" },
			{ "(a + b) * c", "((a + b) * c)" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], tree(display(c[0]).get(0)));
		// Parentheses are kept as a ParenExpr node around the chained comparison rather than
		// dropped.
		assertTrue(display("(1 <= x <= 2)").get(0) instanceof ParenExpr);
	}

	@Test
	public void tuplesBracesAndDisplayIndexing() throws Exception {
		List<Expr> args = display("(a), (a, b), {1, 2}, {i in I: i > 1}, {(i, j) in J} x[i, j]");
		// Both a single item and a pair in parentheses are ParenExpr; only their item counts
		// differ.
		assertEquals(1, ((ParenExpr) args.get(0)).getNumItems());
		assertEquals(2, ((ParenExpr) args.get(1)).getNumItems());
		assertTrue(args.get(2) instanceof SetLiteral);
		// A brace with a dummy becomes an Indexing whose part is an in-expression with an IndexDef
		// on its left; in the last argument the dummy tuple (i, j) holds IndexDefs.
		BinaryExpr part = (BinaryExpr) ((Indexing) args.get(3)).getParts().get(0);
		assertTrue(part.getLHS() instanceof IndexDef);
		IndexedExpr indexed = (IndexedExpr) args.get(4);
		part = (BinaryExpr) indexed.getIndexing().getParts().get(0);
		assertTrue(((ParenExpr) part.getLHS()).getItem(1) instanceof IndexDef);
		// Without a dummy, the indexing part is just a Reference to the set.
		assertTrue(((IteratedExpr) display("sum {I} x").get(0)).getIndexing().getParts().get(0)
				instanceof Reference);

		items.clear();
		// The indexing before the colon applies to the whole statement, and > f is kept as the
		// quoted file name.
		parse("display {i in I}: p[i], q[i] > f;");
		OutputStmt s = (OutputStmt) items.get(0);
		assertEquals("{i in I}", s.getIndexing().toString());
		assertEquals(2, s.getArgs().size());
		assertEquals("'f'", s.getFilename().toString());
	}

	@Test
	public void dataGroupedByDeclaredDimension() throws Exception {
		// A and c are declared in ids before parsing, so the data for A and c is read in pairs; B
		// and s are undeclared.
		Reference a = new Reference("A");
		a.setType(new SetType(2));
		SetDecl set = new SetDecl("A", null, null, false);
		set.setType(new SetType(2));
		ids.put("A", set);
		ids.put("c", new ParameterDecl("c", new Indexing(Arrays.asList(a), null), null,
				Integrality.CONTINUOUS, false));
		parse("data; set A := 1 2 (x, y) 3 'b';\n set B := 1 2;\n param c := a b 1 c d 2;\n"
				+ "param s := 5;\n param t : x y := a 1 . b . 4;\n");
		assertEquals(Arrays.asList(), diags);
		// A's values are grouped in twos whether written bare, in parentheses or with a quoted
		// string, while B's stay single numbers.
		assertEquals(Arrays.asList(tuple(1.0, 2.0), tuple("x", "y"), tuple(3.0, "b")),
				((SetDataStmt) items.get(0)).getMembers());
		assertEquals(Arrays.asList(1.0, 2.0), ((SetDataStmt) items.get(1)).getMembers());
		// c's keys are taken two at a time, s has no key, and in the table for t the dots are left
		// out: row a keeps column x and row b keeps column y.
		assertEquals("(a,b)=1.0 (c,d)=2.0", entries(items.get(2)));
		assertEquals("null=5.0", entries(items.get(3)));
		assertEquals("(a,x)=1.0 (b,y)=4.0", entries(items.get(4)));
	}

	private static Tuple tuple(Object... items) { return new Tuple(items); }

	private static String entries(Node stmt) {
		StringBuilder sb = new StringBuilder();
		for (ParamDataStmt.Entry e : ((ParamDataStmt) stmt).getEntries())
			sb.append(sb.length() > 0 ? " " : "").append(e.key).append('=').append(e.value);
		return sb.toString();
	}

	@Test
	public void recoversAtNextSemicolon() throws Exception {
		parse("display 1 +;\nvar x;\n  let x 2;\nfor {i in I} {display i; let := 1;}\nparam p{;\n"
				+ "display 2;");
		assertEquals(Arrays.asList("1:12", "3:9", "4:30", "5:9"), diags);
		assertEquals(2, items.size());
		assertEquals(6, items.get(1).getLine());
	}

	/** Interactive input: an item is handed over before any line after it is read. */
	@Test
	public void handsItemsOverBeforeReadingOn() throws Exception {
		String[] text = { "var x;\n", "for {i in I} {\n", "display i;}\n", "if x then display x;\n",
				"display 1;\n" };
		parse(new Reader() {
			int pos;

			@Override
			public int read(char[] buf, int off, int len) {
				// One character is returned per call, and lines goes up when a new line is
				// started, so it counts lines begun so far.
				if (lines == 0 || pos == text[lines - 1].length()) {
					if (lines == text.length)
						return -1;
					lines++;
					pos = 0;
				}
				buf[off] = text[lines - 1].charAt(pos++);
				return 1;
			}

			@Override
			public void close() {}
		});
		// The if statement looks ahead for 'else'.
		assertEquals(Arrays.asList(1, 3, 5, 5), linesAtItem);
	}
}
