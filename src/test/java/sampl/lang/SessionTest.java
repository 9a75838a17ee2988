/*
 * Checks interactive sessions and .nl round trips. session() wires one SAMPL, a PromptingReader,
 * Sema and an Interpreter around a Parser, so each statement runs as soon as it is complete, and
 * prompts, results and errors all land in one byte stream in the order they happen. nlFileReadBack
 * writes a model with write g, and dump() reads the .nl file back through NLReader and returns its
 * text form for comparison with expand.
 */
package sampl.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sampl.DiagnosticHandler;
import sampl.Source;
import sampl.TestUtil;
import sampl.codegen.Interpreter;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.sema.Sema;

public class SessionTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test public void sessionLineByLine() throws Exception {
        String s = session("param p\n := 3;\nlet p := p + 1;\ndisplay p;\noption prompt1 'x> ';\n"
                + "display p p;\ndisplay 2*p;\n");
        // p = 4 comes before the fifth prompt: display ran before the next line was read.
        assertTrue(s, s.startsWith("sampl: sampl: sampl: sampl: p = 4\nsampl: x> <input>:6:11: Error: "));
        assertTrue(s, s.endsWith("\nx> 2 * p = 8\nx> "));
    }

    @Test public void promptReturnsAfterShellCommandFailsToStart() throws Exception {
        // A shell command that cannot start must not end the session: the next prompt appears and
        // display 3 still runs.
        String s = session("shell 'no_such_cmd_xyz';\ndisplay 3;\n");
        assertTrue(s, s.endsWith("\nsampl: 3 = 3\nsampl: "));
    }

    /** Wired as Translator.run's session: prompts, statements run as each is completed. */
    private static String session(String input) throws Exception {
        SAMPL sampl = new SAMPL();
        // System.out is saved and put back in finally, whatever setOut does with it, so later
        // tests print normally.
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true);
        sampl.setOut(out);
        // Autoflush on both writers keeps results in order with the prompts the reader writes to
        // the same stream.
        sampl.out = new PrintWriter(out, true);
        PromptingReader reader = PromptingReader.newStreamReader(
                new ByteArrayInputStream(input.getBytes()), new PrintWriter(out), true);
        try {
            DiagnosticHandler dh = d -> out.format("%s:%d:%d: Error: %s%n", d.getSourceName(),
                    d.getLineNumber(), d.getColumnNumber(), d.getMessage());
            IdentifierTable ids = new IdentifierTable(false);
            Sema sema = new Sema(dh, new Interpreter(sampl, dh, true, false), ids, () -> ".");
            // The first prompt comes from prompt1, and setting the reader as promptHandler is what
            // lets a later option prompt1 change what it shows.
            reader.setPrompt(sampl.problem.map().getOption("prompt1").toString());
            sampl.promptHandler = reader;
            new Parser(sema, ids, dh).parse(new Source("<input>", reader), false);
            // The parser must have consumed all input, not stopped early.
            assertTrue(reader.isEOF());
        } finally {
            reader.close();
            System.setOut(saved);
        }
        return bytes.toString();
    }

    @Test public void shellCommandOutputReachesSession() throws Exception {
        // The shell command's output goes to the same captured output as display, before the next
        // statement's result.
        assertEquals("hello\n1 = 1\n", TestUtil.run("shell 'echo hello'; display 1;"));
    }

    @Test public void nlFileReadBack() throws Exception {
        SAMPL sampl = new SAMPL();
        String stub = new File(dir.getRoot(), "m").getPath();
        // The returned text is what expand printed; with auxfiles rc, write g also leaves the .col
        // and .row name files next to m.nl.
        String expanded = TestUtil.run(sampl, TestUtil.Mode.RUN, "var x{1..2} >= 0 <= 10; "
                + "var y integer >= 1; maximize cost: x[1] + 2*x[2] - y^2 + 5; "
                + "s.t. c: 1 <= x[1]*y - x[2]^2 <= 7; s.t. d{i in 1..2}: x[i] - y = 4; expand; "
                + "option auxfiles rc; write g" + stub + ";");
        // The dump starts with the variable declarations and then matches expand's text.
        String vars = "var x[1] >= 0 <= 10;\nvar x[2] >= 0 <= 10;\nvar y >= 1 integer;\n";
        assertEquals(vars + expanded, dump(sampl, stub));
        // Without the name files the reader makes up generic names, so y becomes _x[3] and the
        // constraint c becomes _c[1].
        new File(stub + ".col").delete();
        new File(stub + ".row").delete();
        String generic = dump(sampl, stub);
        assertTrue(generic, generic.startsWith("var _x[1] >= 0 <= 10;\n"));
        assertTrue(generic, generic.contains("s.t. _c[1]:\n\t1 <= _x[1] * _x[3] - _x[2] ^ 2 <= 7;"));
    }

    private static String dump(SAMPL sampl, String stub) throws Exception {
        NLReader reader = new NLReader();
        reader.read(sampl, Source.newFileSource(stub + ".nl"));
        StringWriter text = new StringWriter();
        reader.dump(new PrintWriter(text));
        return text.toString();
    }
}
