package sampl.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Tokens on demand: nothing is read past the current token until the parser asks for the next
 * one, so an interactive source is not read beyond a statement's final ';'. In data mode a word
 * is a run of letters, digits and {@code _ . + -}, a number when it reads as one.
 */
final class Lexer {
	static final int EOF = 0, NUM = 1, STR = 2, NAME = 3, OP = 4;
	private static final String OPS2 = "** <= == != <> >= := .. && || << >> <- ->";
	private static final String NUMBER = "[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?";

	final String source;
	boolean data;
	private final Reader in;
	private final StringBuilder ahead = new StringBuilder();
	private int nextLine = 1, nextCol = 1;
	// The current token, valid when have is set.
	boolean have;
	int kind, line, col;
	String text;

	Lexer(String source, Reader in, boolean data) {
		this.source = source;
		this.in = in;
		this.data = data;
	}

	private int peekc(int k) throws IOException {
		while (ahead.length() <= k) {
			int c = in.read();
			if (c < 0)
				return -1;
			ahead.append((char) c);
		}
		return ahead.charAt(k);
	}

	private int getc() throws IOException {
		int c = peekc(0);
		if (c < 0)
			return c;
		ahead.deleteCharAt(0);
		if (c == '\n') {
			nextLine++;
			nextCol = 1;
		} else {
			nextCol++;
		}
		return c;
	}

	SyntaxError error(String message) {
		return new SyntaxError(line, col, message);
	}

	/** Skips blanks and comments and marks the position of what follows; returns its first char. */
	private int skip() throws IOException {
		for (;;) {
			int c = peekc(0);
			if (c == '#') {
				while (c >= 0 && c != '\n')
					c = getc();
			} else if (c == '/' && peekc(1) == '*') {
				getc();
				getc();
				while (!(peekc(0) == '*' && peekc(1) == '/')) {
					if (getc() < 0)
						throw new SyntaxError(nextLine, nextCol, "unterminated comment");
				}
				getc();
				getc();
			} else if (c >= 0 && Character.isWhitespace(c)) {
				getc();
			} else {
				line = nextLine;
				col = nextCol;
				return c;
			}
		}
	}

	void scan() throws IOException {
		int c = skip();
		StringBuilder sb = new StringBuilder();
		if (c < 0) {
			kind = EOF;
			text = "end of input";
		} else if (c == '\'' || c == '"') {
			kind = STR;
			text = string();
		} else if (data && (isWord(c) || c == '.' || c == '+' || c == '-')) {
			while ((c = peekc(0)) >= 0 && (isWord(c) || c == '.' || c == '+' || c == '-'))
				sb.append((char) getc());
			text = sb.toString();
			kind = text.equals(".") ? OP : text.matches(NUMBER) ? NUM : NAME;
		} else if (Character.isLetter(c) || c == '_') {
			while ((c = peekc(0)) >= 0 && isWord(c))
				sb.append((char) getc());
			kind = NAME;
			text = sb.toString();
			if (text.equals("s") && peekc(0) == '.' && peekc(1) == 't' && peekc(2) == '.') {
				getc();
				getc();
				getc();
				text = "s.t.";
			}
		} else if (Character.isDigit(c) || c == '.' && Character.isDigit(peekc(1))) {
			kind = NUM;
			digits(sb);
			if (peekc(0) == '.' && peekc(1) != '.') {
				sb.append((char) getc());
				digits(sb);
			}
			int e = peekc(0), s = peekc(1);
			if ((e == 'e' || e == 'E') && (Character.isDigit(s)
					|| (s == '+' || s == '-') && Character.isDigit(peekc(2)))) {
				sb.append((char) getc()).append((char) getc());
				digits(sb);
			}
			text = sb.toString();
		} else {
			kind = OP;
			sb.append((char) getc());
			// Only a char that can start a two-char operator looks at the next one.
			if ("*<=!>:.&|-".indexOf(c) >= 0) {
				int d = peekc(0);
				if (d > ' ' && OPS2.contains(sb.toString() + (char) d))
					sb.append((char) getc());
			}
			text = sb.toString();
			if ("+-*/^<=>&!,;:[](){}~.|".indexOf(text.charAt(0)) < 0 || text.equals("|"))
				throw error("unexpected character '" + text + "'");
		}
		have = true;
	}

	private static boolean isWord(int c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private void digits(StringBuilder sb) throws IOException {
		while (Character.isDigit(peekc(0)))
			sb.append((char) getc());
	}

	private String string() throws IOException {
		int q = getc();
		StringBuilder sb = new StringBuilder();
		for (;;) {
			int c = getc();
			if (c < 0 || c == '\n')
				throw error("unterminated string");
			if (c == q && peekc(0) != q)
				return sb.toString();
			if (c == q)
				getc();
			sb.append((char) c);
		}
	}

	/** The first char of what follows, blanks and comments skipped; no token may be pending. */
	int nextChar() throws IOException {
		return skip();
	}

	/**
	 * A quoted string or the characters up to a blank or one of stops; null at ';' or the end.
	 * No token may be pending.
	 */
	String word(String stops) throws IOException {
		int c = skip();
		if (c < 0 || c == ';')
			return null;
		if (c == '\'' || c == '"')
			return string();
		StringBuilder sb = new StringBuilder();
		while ((c = peekc(0)) >= 0 && !Character.isWhitespace(c) && stops.indexOf(c) < 0)
			sb.append((char) getc());
		return sb.toString();
	}

	static final class SyntaxError extends RuntimeException {
		final int line, col;

		SyntaxError(int line, int col, String message) {
			super(message);
			this.line = line;
			this.col = col;
		}
	}
}
