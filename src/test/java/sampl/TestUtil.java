/*
 * Parses one or more texts as sources s1, s2 and so on. Depending on Mode it only parses them,
 * also checks them, or checks and runs them, and it gathers all printed output and formatted
 * diagnostics into one string.
 */
package sampl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import sampl.codegen.Interpreter;
import sampl.lang.Problem;
import sampl.lang.SAMPL;
import sampl.parser.Action;
import sampl.parser.EmptyAction;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.sema.ASTConsumer;
import sampl.sema.EmptyASTConsumer;
import sampl.sema.IncludeDirProvider;
import sampl.sema.Sema;

/**
 * Wires Parser, Sema and a consumer the way Translator's constructor does after its licence
 * check, and returns what the run printed, diagnostics included as "source:line:col: Error: msg".
 */
public final class TestUtil {
	public enum Mode { PARSE, CHECK, RUN }

	private TestUtil() {}

	public static String run(String text) throws Exception {
		return run(new SAMPL(), Mode.RUN, text);
	}

	/**
	 * Sources are numbered from s1 in argument order, which produces error prefixes such as s1:3:1
	 * in the tests.
	 */
	public static String run(SAMPL sampl, Mode mode, String... texts) throws Exception {
		PrintStream savedOut = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true);
		sampl.setOut(out);
		sampl.out = new java.io.PrintWriter(out, true);
		try {
			DiagnosticHandler dh = d -> out.format("%s:%d:%d: Error: %s%n", d.getSourceName(),
					d.getLineNumber(), d.getColumnNumber(), d.getMessage());
			IdentifierTable ids = new IdentifierTable(false);
			// Include files resolve against the current problem's ampl_include option, or "."
			// while no problem exists.
			IncludeDirProvider includes = () -> {
				Problem p = sampl.getCurrentProblem();
				return p != null ? p.map().getOption("ampl_include").toString() : ".";
			};
			// PARSE skips Sema through EmptyAction, CHECK sends Sema's output to an
			// EmptyASTConsumer, and only RUN interprets.
			ASTConsumer consumer = mode == Mode.RUN ? new Interpreter(sampl, dh, true, false)
					: new EmptyASTConsumer();
			Action action = mode == Mode.PARSE ? new EmptyAction(ids) : new Sema(dh, consumer, ids, includes);
			int n = 0;
			for (String text : texts)
				new Parser(action, ids, dh).parse(Source.newStringSource("s" + ++n, text), false);
			consumer.onSourcesEnd();
		} catch (IOException e) {
			throw new AssertionError(e);
		} finally {
			sampl.out.flush();
			// System.out is put back even when parsing throws.
			System.setOut(savedOut);
		}
		// Line endings are normalized so expected strings can use \n on every platform.
		return bytes.toString().replace("\r\n", "\n");
	}
}
