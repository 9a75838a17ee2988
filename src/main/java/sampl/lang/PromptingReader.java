/*
 * Wraps a line-at-a-time input source as a character Reader that can show a prompt before each
 * line, with one subclass built on a jline ConsoleReader and one on a plain InputStream. The base
 * read method hands out the current line plus a newline character and asks the subclass's readLine
 * for a new line only once the previous one is used up. A null line marks end of input, and a
 * position of -1 additionally marks a closed reader.
 */
package sampl.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import jline.ConsoleReader;
import jline.CursorBuffer;

public abstract class PromptingReader extends Reader implements PromptHandler {

    private final static class ConsolePromptingReader extends PromptingReader {

        private ConsoleReader consoleReader;

        ConsolePromptingReader(InputStream in, Writer out) throws IOException {
            consoleReader = new ConsoleReader(in, out);
        }

        public void setPrompt(String prompt) {
            consoleReader.setDefaultPrompt(prompt);
            // A null prompt (SAMPL.shell) lends the terminal to a command, which needs its echo.
            if (prompt == null)
                consoleReader.getTerminal().enableEcho();
            else
                consoleReader.getTerminal().disableEcho();
        }

        void doClose() throws IOException {
            consoleReader.getInput().close();
        }

        String readLine() throws IOException {
            String line = consoleReader.readLine();
            if (line != null)
                return line;
            // A null from ConsoleReader.readLine can leave typed text in the cursor buffer. That
            // text is returned as one last line and the default prompt is cleared, so null is
            // returned only when the buffer is empty as well.
            CursorBuffer buffer = consoleReader.getCursorBuffer();
            if (buffer.length() == 0)
                return null;
            line = buffer.toString();
            buffer.clearBuffer();
            consoleReader.setDefaultPrompt(null);
            return line;
        }
    }

    private final static class StreamPromptingReader extends PromptingReader {

        private String prompt;
        private StringBuilder buffer = new StringBuilder();
        private InputStream in;
        private Writer out;
        private boolean interactive;

        StreamPromptingReader(InputStream in, Writer out, boolean interactive) {
            this.in = in;
            this.out = out;
            this.interactive = interactive;
        }

        public void setPrompt(String prompt) {
            // For non-interactive streams the prompt stays null, so readLine never writes one.
            if (interactive)
                this.prompt = prompt;
        }

        void doClose() throws IOException {
            in.close();
        }

        String readLine() throws IOException {
            if (prompt != null) {
                out.write(prompt);
                out.flush();
            }
            buffer.setLength(0);
        loop:
            while (true) {
                int c = in.read();
                switch (c) {
                // Dropping the prompt at end of input stops later calls from writing it again. A
                // final line without a newline is still returned: "abc" then end of input gives
                // "abc", and the next call gives null.
                case -1:
                    prompt = null;
                    break loop;
                case '\n':
                    return buffer.toString();
                default:
                    buffer.append((char)c);
                }
            }
            return buffer.length() == 0 ? null : buffer.toString();
        }
    }

    abstract void doClose() throws IOException;
    abstract String readLine() throws IOException;

    static PromptingReader newConsoleReader(InputStream in, Writer out) throws IOException {
        return new ConsolePromptingReader(in, out);
    }

    static PromptingReader newStreamReader(InputStream in, Writer out, boolean interactive) throws IOException {
        return new StreamPromptingReader(in, out, interactive);
    }

    final boolean isEOF() {
        return line == null;
    }

    public final void close() throws IOException {
        line = null;
        // Setting -1 here lets read tell a closed reader (it throws) from plain end of input (it
        // returns -1).
        position = -1;
        doClose();
    }

    /**
     * Starting with an empty line at position 0 makes the first read see position == length and
     * fetch a real line.
     */
    private String line = "";
    private int position;

    public final int read(char[] cbuf, int off, int len) throws IOException {
        if (line == null) {
            if (position == -1)
                throw new IOException("Trying to read from a closed stream.");
            return -1;
        }
        // The line "ab" becomes "ab\n". A read with len 2 copies 'a' and 'b' and leaves position
        // at 2. The next read copies '\n' and returns 1, and only the read after that fetches a
        // new line.
        if (position == line.length()) {
            line = readLine();
            if (line == null)
                return -1;
            line += '\n';
            position = 0;
        }
        // This check comes after the fetch, so a call with len 0 at the end of a line still reads
        // a new line and then returns 0.
        if (len < 0)
            throw new IndexOutOfBoundsException();
        int count = Math.min(line.length() - position, len);
        int end = position + count;
        while (position < end) {
            cbuf[off] = line.charAt(position);
            ++position;
            ++off;
        }
        return count;
    }
}
