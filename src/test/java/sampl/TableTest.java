/*
 * Declares tables over .tab text files and checks read table, write table, table_dir lookup,
 * two-key tables, the handler list and recovery after errors, all by comparing TestUtil.run
 * output.
 */
package sampl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Table declarations, read table and write table through the handler library stand-in. */
public class TableTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes text only when it is non-null and returns the path with forward slashes, so it can be
	 * pasted into model strings. An empty name gives the folder itself.
	 */
	private String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		if (text != null)
			Files.write(f.toPath(), text.getBytes());
		return f.getPath().replace('\\', '/');
	}

	@Test
	public void readFillsSetAndParams() throws Exception {
		// The header "1 2" means one key column and two value columns. Quoting keeps the space in
		// 'a b', and "7" is stored as a string in the symbolic param q.
		file("T.tab", "ampl.tab 1 2\ni\tp\tq\n1\t10\t'a b'\n'c'\t2.5\t\"7\"\n");
		String other = file("other.tab", "ampl.tab 1 1\ni p\n4 40\n");
		// T names no file, so it resolves to T.tab under table_dir. O names its file directly and
		// is read after table_dir is cleared, and its key 4 reaches p even though 4 is not in S.
		String out = TestUtil.run("set S; param p {S}; param q {S} symbolic;\n"
				+ "table T IN: S <- [i], p, q;\n"
				+ "table O IN \"" + other + "\": [i], p;\n"
				+ "option table_dir '" + file("", null) + "';\n"
				+ "read table T; display S, p, q;\n"
				+ "option table_dir ''; read table O; display p[4];\n");
		assertEquals("set S := 1 c;\np [*] :=\n1  10\nc  2.5\n;\nq [*] :=\n1  a b\nc  7\n;\np[4] = 40\n", out);
	}

	@Test
	public void emptyTableDirIsTheWorkingFolder() throws Exception {
		File here = new File("TableTest-here.tab");
		Files.write(here.toPath(), "ampl.tab 1 1\nk v\n1 5\n".getBytes());
		try {
			assertEquals("u[1] = 5\n", TestUtil.run("set T; param u {T}; option table_dir '';\n"
					+ "table There IN \"" + here + "\": T <- [k], u ~ v; read table There; display u[1];"));
		} finally {
			// Removes the working-directory file even when the assertion fails.
			here.delete();
		}
	}

	@Test
	public void writeReadsBack() throws Exception {
		String f = file("out.tab", null);
		String out = TestUtil.run("set S := {1, 'b'}; param p {i in S} := if i = 1 then 1/3 else 2;\n"
				+ "var x {i in S} := p[i] * 3;\n"
				+ "table R OUT \"" + f + "\": [i], p, x;\nwrite table R;\n"
				+ "param p2 {S}; param x2 {S};\n"
				+ "table B IN \"" + f + "\": [i], p2 ~ p, x2 ~ x;\nread table B;\n"
				+ "display {i in S} p2[i] - p[i] + x2[i] - x[i];\n");
		// The first 19 characters are the header line followed by the tab-separated column names.
		assertEquals("ampl.tab 1 2\ni\tp\tx\n", new String(Files.readAllBytes(new File(f).toPath())).substring(0, 19));
		assertEquals("p2[i] - p[i] + x2[i] - x[i] [*] :=\n1  0\nb  0\n;\n", out);
	}

	@Test
	public void twoKeyColumns() throws Exception {
		String f = file("k.tab", "ampl.tab 2 1\ni j d\n1 a 11\n1 b 12\n2 a 21\n");
		String out = TestUtil.run("set K dimen 2; param d {K};\n"
				+ "table T IN \"" + f + "\": K <- [i, j], d; read table T; display K, d;\n");
		assertEquals("set K := (1,a) (1,b) (2,a);\nd :=\n1 a   11\n1 b   12\n2 a   21\n;\n", out);
	}

	@Test
	public void handlersListed() throws Exception {
		String out = TestUtil.run("display _HANDLERS, _handler_desc;");
		assertTrue(out, out.startsWith("set _HANDLERS := tab;\n_handler_desc [*] :=\ntab  Text files in the .tab format."));
	}

	@Test
	public void errorsAreReportedAndTheNextStatementRuns() throws Exception {
		String out = TestUtil.run("set S := {1, 2}; param p {S}; let p[1] := 1;\n"
				+ "table M IN \"" + file("none.tab", null) + "\": [i], p;\nread table M;\n"
				+ "table W OUT \"" + file("w.tab", null) + "\": S -> [i], p;\nwrite table W;\n"
				+ "read table W;\ndisplay 1;\n");
		assertEquals("s1:3:1: Error: table M: cannot open " + file("none.tab", null) + "\n"
				+ "s1:5:1: Error: no value for p[2]\ns1:6:1: Error: table W is OUT only\n1 = 1\n", out);
	}
}
