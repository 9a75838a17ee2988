/*
 * Parses the modelling and command language by recursive descent, turning tokens from a Lexer into
 * AST nodes and passing each finished top-level item to the Action. parse loops over statements,
 * statement dispatches on the leading keyword, and expressions descend through precedence levels
 * via expr(level), binary, comparison and primary. Mutable state is shared across these calls: lx
 * is swapped for nested model/data sources, loop tracks the innermost loop, noGT and depth decide
 * whether '>' is a comparison, pending carries a set operand from arg to primary, and items/ip
 * form a cursor over data values. A syntax error is reported, that state is reset, and input is
 * skipped to the end of the failing statement.
 */
package sampl.parser;

import static sampl.parser.Lexer.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.Integrality;
import sampl.Source;
import sampl.Tuple;
import sampl.ast.*;
import sampl.parser.Lexer.SyntaxError;
import sampl.types.MapType;
import sampl.types.SetType;
import sampl.types.Type;

/** Recursive descent over the language; hands each top-level item to the Action when complete. */
public final class Parser {
	// Expression levels, loosest first; each binary level takes operands of the next.
	private static final int OR = 0, AND = 1, NOT = 2, CMP = 3, UNION = 4, CROSS = 5, RANGE = 6,
			CONCAT = 7, ADD = 8, MUL = 9, UNARY = 10;
	/**
	 * Indexed by level; each entry holds space-separated "token:Kind" pairs, e.g. "+:ADD" maps '+'
	 * to BinaryExpr.Kind.ADD. The empty entries belong to NOT, CMP and RANGE, which expr() handles
	 * in its switch, so binary() never reads them.
	 */
	private static final String[] OPS = { "or:OR ||:OR", "and:AND &&:AND", "", "",
			"union:UNION diff:DIFF symdiff:SYMDIFF", "cross:CROSS", "", "&:CONCAT",
			"+:ADD -:SUB less:LESS", "*:MUL /:DIV div:IDIV mod:MOD" };
	/**
	 * Padded with spaces so that contains(" " + word + " ") matches whole words only.
	 */
	private static final String ITERATED =
			" sum prod min max union exists forall setof expectation probability ";
	/**
	 * Words that, right after braces, continue an expression as an operator; arg() uses them to
	 * tell a set operand from the start of an indexed argument.
	 */
	private static final String BINARY_WORDS =
			" union diff symdiff cross in and or less div mod by then else ";
	/**
	 * Marks a '.' data value; compared by identity, skipped by add() and rejected by key().
	 */
	private static final Object DOT = new Object();

	private final Action action;
	private final IdentifierTable ids;
	private final DiagnosticHandler handler;
	/**
	 * The current lexer; replaced while a nested source is parsed and restored afterwards.
	 */
	private Lexer lx;
	/**
	 * Innermost enclosing loop, null outside loops; each JumpStmt records it so Sema can report a
	 * break or continue with no loop.
	 */
	private LoopContext loop;
	/** In display-like arguments a '>' outside brackets starts the output file. */
	private boolean noGT;
	/**
	 * depth counts open brackets and if-conditions, so '>' there is a comparison even while noGT
	 * is set; nest counts open compound statements for recover().
	 */
	private int depth, nest;
	/** A set expression already read, taken by the next primary(). */
	private Expr pending;
	/**
	 * Written by attrs() and read straight after by the declaration's constructor.
	 */
	private Integrality integrality;
	/**
	 * Data values read by readItems(); ip is the index of the next one next() returns.
	 */
	private List<Object> items;
	private int ip;

	public Parser(Action action, IdentifierTable ids, DiagnosticHandler handler) {
		this.action = action;
		this.ids = ids;
		this.handler = handler;
	}

	/**
	 * The lexer in use on entry is saved and restored in finally, so a model or data statement can
	 * call parse recursively and then go on with the outer source.
	 */
	public void parse(Source source, boolean data) throws IOException {
		Lexer saved = lx;
		lx = new Lexer(source.getName(), source.getReader(), data);
		try {
			for (;;) {
				try {
					if (peek() == EOF)
						break;
					// statement(true) gives null for items that produce nothing, such as a
					// top-level ';' or a model/data statement, and those are not passed on.
					Node item = statement(true);
					if (item != null)
						action.onItem(item);
				} catch (SyntaxError e) {
					handler.diagnostic(new Diagnostic(lx.source, e.line, e.col, e.getMessage()));
					// nest is read before being cleared so recover() knows how many '}' close the
					// compound statements open at the error.
					int n = nest;
					// A statement abandoned mid-expression can leave these set; clearing them
					// keeps the next statement from inheriting them.
					nest = depth = 0;
					noGT = false;
					pending = null;
					loop = null;
					recover(n);
				}
			}
		} finally {
			lx = saved;
		}
	}

	/**
	 * Skips to the end of the statement: the next ';' outside braces, or the '}' that closes the n
	 * compound statements open at the error.
	 */
	private void recover(int n) throws IOException {
		for (int open = 0;;) {
			try {
				if (peek() == EOF)
					return;
			} catch (SyntaxError e) {
				// A token that fails to scan while skipping is ignored and scanning goes on.
				continue;
			}
			lx.have = false;
			String t = lx.kind == OP ? lx.text : "";
			// Example: an error inside "for {i in S} { let x := ; }" has n = 1; the ';' does not
			// stop the skip, the '}' brings n to 0 and returns. Braces opened while skipping are
			// balanced before any '}' counts against n.
			if (t.equals("{"))
				open++;
			else if (t.equals("}") && open > 0)
				open--;
			else if (t.equals("}") && n > 0 && --n == 0 || t.equals(";") && n == 0 && open == 0)
				return;
		}
	}

	// Tokens

	private int peek() throws IOException {
		// have means a token is already scanned, so repeated peeks do not advance; clearing have
		// is how callers consume.
		if (!lx.have)
			lx.scan();
		return lx.kind;
	}

	private boolean is(String s) throws IOException {
		int k = peek();
		// Operators and words share these helpers, so "in", "by" and symbols are matched the same
		// way.
		return (k == OP || k == NAME) && lx.text.equals(s);
	}

	private boolean accept(String s) throws IOException {
		if (!is(s))
			return false;
		lx.have = false;
		return true;
	}

	private void expect(String s) throws IOException {
		if (!accept(s))
			throw expected("'" + s + "'");
	}

	private SyntaxError expected(String what) throws IOException {
		peek();
		// At EOF the token text is shown unquoted.
		return lx.error("expected " + what + ", found "
				+ (lx.kind == EOF ? lx.text : "'" + lx.text + "'"));
	}

	private String name() throws IOException {
		if (peek() != NAME)
			throw expected("a name");
		lx.have = false;
		return lx.text;
	}

	private <T> T end(T item) throws IOException {
		expect(";");
		return item;
	}

	/** The position of the last token or word read. */
	private long mark() {
		return (long) lx.line << 32 | lx.col;
	}

	private long pos() throws IOException {
		// Scans ahead first so the mark is the start of the next token rather than the last one
		// consumed.
		peek();
		return mark();
	}

	private <T extends Node> T at(T node, long p) {
		node.setPosition(lx.source, (int) (p >> 32), (int) p);
		return node;
	}

	private static <T extends Node> T at(T node, Node from) {
		node.setPosition(from);
		return node;
	}

	// Statements

	private Node statement(boolean top) throws IOException {
		// In data mode only set and param are data statements; any other word except model, data
		// or ';' ends data mode and the same token is then read as a command.
		long p = pos();
		if (lx.data) {
			if (is("set") || is("param"))
				return at(dataStatement(), p);
			if (!is("model") && !is("data") && !is(";"))
				lx.data = false; // a command ends data mode
		}
		if (lx.kind != NAME) {
			// A nested ';' gives an EmptyStmt so if, for and repeat bodies always get a node; at
			// top level there is nothing to hand on.
			if (accept(";"))
				return top ? null : at(new EmptyStmt(), p);
			if (is("{"))
				return compound();
			throw expected("a statement");
		}
		// The keyword is consumed here; the two-argument statement() may return null for model and
		// data statements.
		Node item = statement(name(), p);
		return item != null ? at(item, p) : null;
	}

	private Node statement(String kw, long p) throws IOException {
		String name;
		Indexing ind;
		boolean robust = kw.equals("robust");
		// After robust, kw is replaced by the following word, so the switch treats it as a
		// constraint and robust is passed as true.
		if (robust && !(kw = name()).equals("s.t.") && !kw.equals("subject") && !kw.equals("subj"))
			throw lx.error("expected 'subject to' after 'robust'");
		switch (kw) {
		case "set":
		case "scenarioset":
			name = name();
			ind = optIndexing();
			// Each end(new ...) builds its node, reading all its tokens first, and only then
			// requires the ';'.
			List<Attr> setAttrs = attrs("dimen within := = default");
			return end(new SetDecl(name, ind, setAttrs, kw.equals("scenarioset")));
		case "param":
		case "probability": {
			name = name();
			ind = optIndexing();
			List<Attr> attrs = attrs("integer binary symbolic < <= > >= != <> in := = default ~");
			return end(new ParameterDecl(name, ind, attrs, integrality, kw.equals("probability")));
		}
		case "var": {
			name = name();
			ind = optIndexing();
			List<Attr> attrs = attrs("integer binary >= <= := =");
			return end(new VariableDecl(name, ind, attrs, integrality));
		}
		case "minimize":
		case "maximize":
			name = name();
			ind = optIndexing();
			expect(":");
			return end(new ObjectiveDecl(name, ind, kw.equals("maximize"), expr()));
		case "subject":
		case "subj":
		case "s.t.":
			if (!kw.equals("s.t."))
				expect("to");
			name = name();
			ind = optIndexing();
			expect(":");
			return end(new ConstraintDecl(name, ind, expr(), robust));
		// Three forms: "problem;", "problem P;" and "problem P {...}: a, b;" listing the member
		// entities after ':'.
		case "problem": {
			if (accept(";"))
				return new BasicStmt(BasicStmt.Kind.PROBLEM, null, null);
			long q = pos();
			name = name();
			if (accept(";"))
				return new BasicStmt(BasicStmt.Kind.PROBLEM, at(new Reference(name), q), null);
			ind = optIndexing();
			List<Reference> refs = new ArrayList<>();
			if (accept(":"))
				do {
					q = pos();
					refs.add(at(new Reference(name()), q));
				} while (accept(","));
			return end(new ProblemDecl(name, ind, refs));
		}
		case "check":
			// A bare "check;" is a command; otherwise it is a declaration with optional indexing
			// and a condition.
			if (accept(";"))
				return new CheckStmt();
			ind = optIndexing();
			expect(":");
			return end(new CheckDecl(ind, expr()));
		case "table":
			return table();
		case "tree":
			name = name();
			expect(":=");
			return end(new TreeDecl(name, name()));
		case "display":
		case "print":
		case "printf":
		case "expand":
		case "xref":
			// The keyword uppercased is the enum constant, e.g. "printf" gives PRINTF.
			return output(OutputStmt.Kind.valueOf(kw.toUpperCase()));
		case "let": {
			ind = optIndexing();
			// The target is a primary so that ':=' ends it.
			Expr lhs = primary();
			expect(":=");
			return end(new LetStmt(ind, lhs, expr()));
		}
		case "read": {
			// Forms: "read table T;" or "read {i in S}: a[i], b < file;", with the file only when
			// '<' follows the items.
			if (accept("table"))
				return end(new TableIOStmt(primary(), false));
			ind = null;
			if (is("{")) {
				ind = indexing();
				expect(":");
			}
			List<Expr> args = new ArrayList<>();
			do
				args.add(primary());
			while (accept(","));
			return end(new ReadStmt(ind, args, accept("<") ? fileName() : null));
		}
		case "write": {
			// Reads the raw word before ';'; null means none, and "table" selects a table write.
			String f = lx.word(";");
			if ("table".equals(f))
				return end(new TableIOStmt(primary(), true));
			Expr arg = f != null ? at(new StringLiteral(f), mark()) : null;
			return end(new BasicStmt(BasicStmt.Kind.WRITE, arg, null));
		}
		case "if": {
			Expr c = expr();
			expect("then");
			// An inner if takes an else before the outer one can, so an else binds to the nearest
			// if.
			Node then = statement(false);
			return new IfStmt(c, then, accept("else") ? statement(false) : null);
		}
		case "for": {
			// The context exists before the body is parsed so break and continue inside it can
			// refer to it.
			ForStmt f = new ForStmt(indexing(), new LoopContext());
			f.setBody(body(f.getContext()));
			return f;
		}
		case "repeat": {
			RepeatStmt r = new RepeatStmt(new LoopContext());
			// A while or until condition may come before the body, after it, or both; a ';' is
			// required after a postcondition and optional otherwise.
			r.setPrecondition(condition());
			if (!is("{"))
				throw expected("'{'");
			r.setBody(body(r.getContext()));
			Condition post = condition();
			r.setPostcondition(post);
			if (post != null)
				expect(";");
			else
				accept(";");
			return r;
		}
		case "break":
		case "continue":
			return end(new JumpStmt(kw.equals("break"), loop));
		case "option": {
			List<Option> opts = new ArrayList<>();
			// "option;" with no options is accepted.
			if (!is(";"))
				do
					opts.add(option());
				while (accept(","));
			return end(new OptionStmt(opts));
		}
		case "solve": {
			Expr arg = null;
			// An optional problem or objective name, then an optional "> file".
			if (peek() == NAME) {
				long q = pos();
				arg = at(new Reference(name()), q);
			}
			return end(new BasicStmt(BasicStmt.Kind.SOLVE, arg, accept(">") ? fileName() : null));
		}
		case "solution":
			return end(new BasicStmt(BasicStmt.Kind.SOLUTION, fileName(), null));
		case "reset":
			return end(new BasicStmt(BasicStmt.Kind.RESET, null, null));
		case "shell":
			return end(new BasicStmt(BasicStmt.Kind.SHELL, is(";") ? null : expr(), null));
		case "model":
		case "data": {
			// Without a file name the statement only switches mode: data turns data mode on, model
			// turns it off.
			String f = lx.word(";");
			expect(";");
			if (f == null) {
				lx.data = kw.equals("data");
				return null;
			}
			// A named file is opened through the Action and parsed recursively in the matching
			// mode; its reader is closed even if that parse throws.
			Source s = action.openSource(f);
			if (s == null) {
				// Reported at the start of the statement, and parsing continues with the next one.
				handler.diagnostic(new Diagnostic(lx.source, (int) (p >> 32), (int) p,
						"cannot open file '" + f + "'"));
				return null;
			}
			try {
				parse(s, kw.equals("data"));
			} finally {
				s.getReader().close();
			}
			return null;
		}
		default:
			throw new SyntaxError((int) (p >> 32), (int) p, "unknown statement '" + kw + "'");
		}
	}

	private Node compound() throws IOException {
		long p = pos();
		expect("{");
		// Raised while inside the braces so recover() can find the matching '}'; after an error
		// parse() resets it.
		nest++;
		List<Node> list = new ArrayList<>();
		while (!accept("}")) {
			Node n = statement(false);
			if (n != null)
				list.add(n);
		}
		nest--;
		return at(new CompoundStmt(list), p);
	}

	private Node body(LoopContext context) throws IOException {
		// Restored without finally: after an error parse() clears loop anyway.
		LoopContext saved = loop;
		loop = context;
		Node body = statement(false);
		loop = saved;
		return body;
	}

	private Condition condition() throws IOException {
		// Returns null when neither until nor while follows, so both conditions of repeat are
		// optional.
		boolean until = is("until");
		if (!until && !is("while"))
			return null;
		lx.have = false;
		return new Condition(expr(), until);
	}

	/** Attributes among the allowed words, commas between them optional; sets integrality. */
	private List<Attr> attrs(String allowed) throws IOException {
		List<Attr> attrs = new ArrayList<>();
		// Reset on each call, so a declaration without integer, binary or symbolic is continuous.
		integrality = Integrality.CONTINUOUS;
		while (!is(";")) {
			if (accept(","))
				continue;
			String t = lx.text;
			// String and number tokens are refused even if their text equals an allowed word; the
			// padded contains check keeps partial words from matching.
			if (lx.kind == STR || lx.kind == NUM || !(" " + allowed + " ").contains(" " + t + " "))
				throw expected("an attribute");
			lx.have = false;
			if (t.equals("integer") || t.equals("binary") || t.equals("symbolic")) {
				// symbolic leaves integrality null; integer and binary map to the enum constants
				// of those names.
				integrality = t.equals("symbolic") ? null : Integrality.valueOf(t.toUpperCase());
			} else if (t.equals("~")) {
				expect("[");
				Expr lower = expr();
				expect(",");
				Expr upper = expr();
				expect("]");
				attrs.add(new DistAttr(lower, upper));
			} else {
				// The kind is found by matching each constant's toString against the token; a word
				// with no match stays NE.
				UnaryAttr.Kind kind = UnaryAttr.Kind.NE;
				for (UnaryAttr.Kind k : UnaryAttr.Kind.values())
					if (k.toString().equals(t))
						kind = k;
				// A value comes last (DESIGN order), so it may hold comparisons; a bound may not.
				boolean value = kind == UnaryAttr.Kind.ASSIGN || kind == UnaryAttr.Kind.EQ
						|| kind == UnaryAttr.Kind.DEFAULT;
				// Parsing a bound from UNION stops before comparisons, so in "param p >= 0 <= 10"
				// the bound is 0 and "<= 10" is read as the next attribute.
				attrs.add(new UnaryAttr(kind, expr(value ? OR : UNION)));
			}
		}
		return attrs;
	}

	private Node table() throws IOException {
		String name = name();
		Indexing ind = optIndexing();
		// The direction word is optional and defaults to INOUT.
		TableDecl.Direction dir = TableDecl.Direction.INOUT;
		for (TableDecl.Direction d : TableDecl.Direction.values())
			if (accept(d.name()))
				dir = d;
		List<Expr> strings = new ArrayList<>();
		while (peek() == STR)
			strings.add(primary());
		expect(":");
		Expr keySet = null;
		boolean in = false;
		// Without '[' a key set comes first, followed by "<-" (in = true) or "->".
		if (!is("[")) {
			keySet = expr();
			if (!(in = accept("<-")))
				expect("->");
		}
		expect("[");
		List<IndexDef> keys = new ArrayList<>();
		do {
			long q = pos();
			keys.add(at(new IndexDef(name()), q));
		} while (accept(","));
		expect("]");
		List<ColGroup> cols = new ArrayList<>();
		while (accept(",")) {
			Expr e = expr();
			String col = null;
			// "~" renames a column group; the name may be a string or a word.
			if (accept("~")) {
				if (peek() != STR && lx.kind != NAME)
					throw expected("a column name");
				lx.have = false;
				col = lx.text;
			}
			cols.add(at(new ColGroup(e, col), e));
		}
		return end(new TableDecl(name, ind, dir, strings, keySet, in, keys, cols));
	}

	private Node output(OutputStmt.Kind kind) throws IOException {
		Indexing ind = null;
		List<Expr> args = new ArrayList<>();
		// While arguments are read, a '>' at depth 0 starts the output file instead of a
		// comparison; cleared before the file is read.
		noGT = true;
		// Leading braces followed by ':' index the whole statement; otherwise they belong to the
		// first argument.
		if (is("{")) {
			Indexing b = indexing();
			if (accept(":"))
				ind = b;
			else
				args.add(arg(b));
		}
		// With no argument yet, arguments follow unless the statement ends or output is
		// redirected; after one, only a comma brings more.
		boolean more = args.isEmpty() ? !is(";") && !is(">") && !is(">>") : accept(",");
		for (; more; more = accept(","))
			args.add(arg(null));
		noGT = false;
		boolean append = false;
		// ">" is tried first, so append is true only for ">>".
		Expr file = accept(">") || (append = accept(">>")) ? fileName() : null;
		return end(new OutputStmt(kind, ind, args, file, append));
	}

	/** An argument, {@code {indexing} e} making an IndexedExpr; b is braces already read. */
	private Expr arg(Indexing b) throws IOException {
		if (b == null) {
			if (!is("{"))
				return expr();
			b = indexing();
		}
		// The braces head an IndexedExpr when the next token starts an operand. Example: in
		// "display {i in S} x[i]" the word x does, while in "display {1, 2} union T" the word
		// "union" is in BINARY_WORDS, so the braces are a set operand.
		peek();
		int k = lx.kind;
		if (k == NUM || k == STR || k == NAME && !BINARY_WORDS.contains(" " + lx.text + " ")
				|| k == OP && "( { << - + !".contains(lx.text))
			return at(new IndexedExpr(b, expr()), b);
		// The next primary() called from expr() returns this set, making it the leftmost operand
		// of the argument.
		pending = setExpr(b); // the braces were a set operand
		return expr();
	}

	private Option option() throws IOException {
		long p = pos();
		String name = name();
		Reference problem = null;
		// nextChar looks at the raw next character, so only a '.' right after the name makes it a
		// problem-qualified option.
		if (lx.nextChar() == '.') {
			expect(".");
			problem = at(new Reference(name), p);
			name = name();
		}
		int c = lx.nextChar();
		Expr value = null;
		// The value is chosen by its first character: a quote, '(', a sign, '.' or a digit starts
		// an expression, any other character except ',' or ';' starts a bare word, and a negative
		// value or ',' or ';' means no value.
		if (c == '\'' || c == '"' || c == '(' || c == '-' || c == '+' || c == '.' || Character.isDigit(c))
			value = expr();
		else if (c >= 0 && c != ',' && c != ';')
			value = at(new StringLiteral(lx.word(",;")), mark()); // a bare word
		return at(new Option(problem, name, value), p);
	}

	private Expr fileName() throws IOException {
		String f = lx.word(";");
		if (f == null)
			throw expected("a file name");
		return at(new StringLiteral(f), mark());
	}

	// Data mode

	private Node dataStatement() throws IOException {
		// The set or param keyword was only peeked by statement(); it is consumed here.
		boolean set = lx.text.equals("set");
		lx.have = false;
		if (set) {
			String name = name();
			Object key = null;
			// "set S[a, b] :=" keys an indexed set; one value is kept as it is, several become a
			// Tuple.
			if (accept("[")) {
				List<Object> k = new ArrayList<>();
				while (!accept("]"))
					if (!accept(","))
						k.add(value());
				key = k.size() == 1 ? k.get(0) : new Tuple(k.toArray());
			}
			expect(":=");
			// Members have the declared set's dimension, 1 when the set is not declared.
			int d = dim(name, 1);
			List<Object> members = new ArrayList<>();
			for (readItems(); ip < items.size();)
				members.add(key(d));
			return end(new SetDataStmt(name, key, members));
		}
		List<String> names = new ArrayList<>();
		if (!is(":") && !is("default"))
			names.add(name());
		Object dflt = accept("default") ? value() : null;
		ParamDataStmt s = new ParamDataStmt(names, dflt);
		if (accept(":")) {
			List<Object> heads = new ArrayList<>();
			while (!accept(":="))
				if (!accept(","))
					heads.add(value());
			// Tabular form: heading names are the parameters, and each row is a key followed by
			// one value per parameter, in heading order.
			if (names.isEmpty()) { // param : p q := key v1 v2 ...
				for (Object h : heads)
					names.add(h.toString());
				int d = dim(names.get(0), 1);
				for (readItems(); ip < items.size();) {
					Object key = key(d);
					for (int j = 0; j < names.size(); j++)
						add(s, key, j);
				}
			} else { // param p : c1 c2 := r v1 v2 ...
				// Matrix form with d at least 2: each row key takes d - 1 values and each column
				// heading fills the last slot, so with d = 2, row a and heading x give the key (a,
				// x).
				int d = Math.max(dim(names.get(0), 2), 2);
				for (readItems(); ip < items.size();) {
					Object row = key(d - 1);
					for (Object col : heads) {
						Object[] k = new Object[d];
						// A tuple row key is spread into the first d - 1 slots.
						if (row instanceof Tuple)
							((Tuple) row).insert(k, 0);
						else
							k[0] = row;
						k[d - 1] = col;
						add(s, new Tuple(k), 0);
					}
				}
			}
		} else if (!is(";")) {
			expect(":=");
			// -1 marks a parameter that is not declared.
			int d = dim(names.get(0), -1);
			readItems();
			// Scalar when declared with no indexing, or when undeclared with exactly one value;
			// e.g. "param n := 5;" for an undeclared n.
			if (d == 0 || d < 0 && items.size() == 1) {
				add(s, null, 0);
				if (ip < items.size())
					throw lx.error("too many values for scalar '" + names.get(0) + "'");
			}
			while (ip < items.size()) {
				// Math.max makes an undeclared parameter's keys single values: "p := a 1 b 2"
				// gives keys a and b.
				Object key = key(Math.max(d, 1));
				add(s, key, 0);
			}
		}
		return end(s);
	}

	private void add(ParamDataStmt s, Object key, int index) throws IOException {
		Object v = next();
		// A '.' still uses up its slot but sets no value.
		if (v != DOT)
			s.add(key, index, v);
	}

	/** Dimension of the declared set or parameter; unknown if it is not declared. */
	private int dim(String name, int unknown) {
		Decl decl = ids.get(name);
		if (decl instanceof SetDecl) {
			Type t = decl.getType();
			// An indexed set's value type is taken from its MapType.
			if (t instanceof MapType)
				t = ((MapType) t).getValueType();
			// Before Sema has typed the declaration, its dimen or within attributes give the
			// dimension.
			if (t == null) // no Sema: dimen, else the within set
				return setDim(decl);
			return t instanceof SetType ? ((SetType) t).getDimension() : 1;
		}
		// A parameter's key dimension is that of its indexing; unindexed gives 0, i.e. scalar.
		if (decl instanceof ParameterDecl)
			return decl.getIndexing() != null ? dim(decl.getIndexing()) : 0;
		return unknown;
	}

	private int setDim(Decl set) {
		Expr within = null;
		for (Attr a : set.getAttrs()) {
			UnaryAttr u = a instanceof UnaryAttr ? (UnaryAttr) a : null;
			// A literal dimen wins over any within; otherwise the first within set gives the
			// dimension.
			if (u != null && u.getKind() == UnaryAttr.Kind.DIMEN && u.getArg() instanceof NumericLiteral)
				return (int) ((NumericLiteral) u.getArg()).getValue();
			if (u != null && u.getKind() == UnaryAttr.Kind.WITHIN && within == null)
				within = u.getArg();
		}
		return within != null ? dim(within) : 1;
	}

	/**
	 * Dimension of a set expression from its type; with no Sema, that of the dummies written as a
	 * tuple, else of the named sets' declarations.
	 */
	private int dim(Expr e) {
		// Once typed, the expression's own dimension is used.
		if (e.getType() != null)
			return e.getDimension();
		if (e instanceof Indexing) {
			// The parts' dimensions add up; e.g. {i in A, (j, k) in B} gives 1 + 2 = 3.
			int d = 0;
			for (Expr part : ((Indexing) e).getParts())
				d += dim(part);
			return d;
		}
		BinaryExpr b = e instanceof BinaryExpr ? (BinaryExpr) e : null;
		// "(i, j) in S" counts the tuple items; "i in S" takes the dimension of S.
		if (b != null && b.getKind() == BinaryExpr.Kind.IN)
			return b.getLHS() instanceof ParenExpr ? ((ParenExpr) b.getLHS()).getNumItems()
					: dim(b.getRHS());
		if (b != null && b.getKind() == BinaryExpr.Kind.CROSS)
			return dim(b.getLHS()) + dim(b.getRHS());
		// A named set uses its declaration; any other expression counts as 1.
		return e instanceof Reference ? dim(((Reference) e).getName(), 1) : 1;
	}

	private Object value() throws IOException {
		int k = peek();
		// Numbers become Double, strings and words their text, '.' the DOT marker; anything else
		// is an error.
		Object v = k == NUM ? (Object) Double.valueOf(lx.text) : k == STR || k == NAME ? lx.text
				: is(".") ? DOT : null;
		if (v == null)
			throw expected("a data value");
		lx.have = false;
		return v;
	}

	/** Reads the values up to ';' (not taken); (a, b) gives a Tuple. */
	private void readItems() throws IOException {
		items = new ArrayList<>();
		ip = 0;
		// Commas are optional separators; parentheses group values into a Tuple, and a single
		// parenthesised value stays as it is.
		while (!is(";")) {
			if (accept(","))
				continue;
			if (!accept("(")) {
				items.add(value());
				continue;
			}
			List<Object> t = new ArrayList<>();
			while (!accept(")"))
				if (!accept(","))
					t.add(value());
			items.add(t.size() == 1 ? t.get(0) : new Tuple(t.toArray()));
		}
	}

	private Object next() throws IOException {
		// Running out of values reports "expected more data" at the current token.
		if (ip == items.size())
			throw expected("more data");
		return items.get(ip++);
	}

	/** A key or member of dimension d: a Tuple read as one, or d values grouped. */
	private Object key(int d) throws IOException {
		// Example: with items [a, b, 3], key(2) takes a and b and returns Tuple(a, b), leaving 3
		// for the value. A Tuple already read, or d of 1 or less, is returned as it is.
		Object first = next();
		Object[] k = new Object[d];
		if (!(first instanceof Tuple) && d > 1) {
			k[0] = first;
			for (int i = 1; i < d; i++)
				k[i] = next();
		}
		// When first is a Tuple, k stays empty and only first is tested for '.'.
		for (Object o : k)
			if (o == DOT || first == DOT)
				throw lx.error("'.' in a key");
		return first instanceof Tuple || d <= 1 ? first : new Tuple(k);
	}

	// Expressions

	private Expr expr() throws IOException {
		return expr(OR);
	}

	private Expr expr(int level) throws IOException {
		long p = pos();
		switch (level) {
		// Recursive so "not not x" works; it binds looser than comparisons, so "not a < b" is not
		// (a < b).
		case NOT:
			if (accept("not") || accept("!"))
				return at(new UnaryExpr(UnaryExpr.Kind.NOT, expr(NOT)), p);
			return expr(CMP);
		case CMP:
			return comparison();
		// Only one "..": "1..n by 2" has bounds and step at CONCAT level.
		case RANGE: {
			Expr a = expr(CONCAT);
			if (!accept(".."))
				return a;
			Expr b = expr(CONCAT);
			return at(new RangeExpr(a, b, accept("by") ? expr(CONCAT) : null), a);
		}
		case UNARY: {
			// After accept, lx.text still holds the sign just consumed.
			if (accept("-") || accept("+"))
				return at(new UnaryExpr(lx.text.equals("-") ? UnaryExpr.Kind.MINUS : UnaryExpr.Kind.PLUS,
						expr(UNARY)), p);
			Expr a = primary();
			// A sign is taken before the primary, so "-x^2" is -(x^2), and "2^3^2" is 2^(3^2).
			if (accept("^") || accept("**")) // right-associative, tighter than a unary minus before it
				return at(new BinaryExpr(BinaryExpr.Kind.EXP, a, expr(UNARY)), a);
			return a;
		}
		}
		// Left-associative: "a - b - c" builds (a - b) - c.
		Expr a = expr(level + 1);
		for (BinaryExpr.Kind k; (k = binary(level)) != null;)
			a = at(new BinaryExpr(k, a, expr(level + 1)), a);
		return a;
	}

	private BinaryExpr.Kind binary(int level) throws IOException {
		int k = peek();
		if (k == OP || k == NAME)
			for (String op : OPS[level].split(" ")) {
				int c = op.indexOf(':');
				if (op.substring(0, c).equals(lx.text)) {
					lx.have = false;
					return BinaryExpr.Kind.valueOf(op.substring(c + 1));
				}
			}
		return null;
	}

	/** Comparisons, in and not in; lb <= e <= ub and ub >= e >= lb make a DoubleInequalityExpr. */
	private Expr comparison() throws IOException {
		// Both operands are read at UNION level, so a comparison cannot chain except through the
		// double-inequality case below.
		Expr a = expr(UNION);
		if (accept("in"))
			return at(new BinaryExpr(BinaryExpr.Kind.IN, a, expr(UNION)), a);
		// 'not' here must be followed by 'in'.
		if (accept("not")) {
			expect("in");
			return at(new BinaryExpr(BinaryExpr.Kind.NOTIN, a, expr(UNION)), a);
		}
		BinaryExpr.Kind k = comparator();
		if (k == null)
			return a;
		Expr b = expr(UNION);
		// Only <= and >= chain, and only with the same operator: "1 <= x <= 5" gives (1, x, 5),
		// and "5 >= x >= 1" is reordered to (1, x, 5).
		BinaryExpr.Kind k2 = k == BinaryExpr.Kind.LE || k == BinaryExpr.Kind.GE ? comparator() : null;
		if (k2 == null)
			return at(new BinaryExpr(k, a, b), a);
		if (k2 != k)
			throw lx.error("mixed comparisons in a double inequality");
		Expr c = expr(UNION);
		return at(k == BinaryExpr.Kind.LE ? new DoubleInequalityExpr(a, b, c)
				: new DoubleInequalityExpr(c, b, a), a);
	}

	private BinaryExpr.Kind comparator() throws IOException {
		// A '>' at depth 0 inside output arguments is not a comparison, so it can start the file
		// name.
		if (peek() != OP || noGT && depth == 0 && lx.text.equals(">"))
			return null;
		BinaryExpr.Kind k;
		switch (lx.text) {
		case "<": k = BinaryExpr.Kind.LT; break;
		case "<=": k = BinaryExpr.Kind.LE; break;
		case "=": case "==": k = BinaryExpr.Kind.EQ; break;
		case "!=": case "<>": k = BinaryExpr.Kind.NE; break;
		case ">=": k = BinaryExpr.Kind.GE; break;
		case ">": k = BinaryExpr.Kind.GT; break;
		default: return null;
		}
		lx.have = false;
		return k;
	}

	private Expr primary() throws IOException {
		// A set stored by arg() is handed out once and then cleared.
		if (pending != null) {
			Expr e = pending;
			pending = null;
			return e;
		}
		long p = pos();
		// pos() has scanned the token, so its text and kind are current.
		String t = lx.text;
		switch (lx.kind) {
		case NUM:
			lx.have = false;
			return at(new NumericLiteral(Double.parseDouble(t)), p);
		case STR:
			lx.have = false;
			return at(new StringLiteral(t), p);
		case NAME:
			lx.have = false;
			return name(t, p);
		}
		if (accept("("))
			return at(new ParenExpr(list(")")), p);
		if (is("{"))
			return setExpr(indexing());
		// "<< breakpoints ; slopes >> arg": the argument follows the closing ">>".
		if (accept("<<")) {
			List<Expr> breakpoints = list(";");
			List<Expr> slopes = list(">>");
			return at(new PiecewiseLinearExpr(breakpoints, slopes, primary()), p);
		}
		throw expected("an expression");
	}

	private Expr name(String t, long p) throws IOException {
		if (t.equals("if")) {
			// depth is raised around the condition so a '>' in it is a comparison even inside
			// output arguments.
			depth++;
			Expr c = expr();
			depth--;
			expect("then");
			Expr a = expr();
			return at(new ConditionalExpr(c, a, accept("else") ? expr() : null), p);
		}
		// An iterated-operator word counts only when followed by braces, so max(a, b) is read as a
		// call. The body level limits its extent: sum, prod and the others stop before '+', so
		// "sum {i in S} x[i] + 1" adds 1 after summing; exists and forall take "and" terms; union
		// and setof stop before union.
		if (is("{") && ITERATED.contains(" " + t + " ")) {
			IteratedExpr.Kind k = IteratedExpr.Kind.valueOf(t.toUpperCase());
			Indexing ind = indexing();
			int level = k == IteratedExpr.Kind.EXISTS || k == IteratedExpr.Kind.FORALL ? AND
					: k == IteratedExpr.Kind.UNION || k == IteratedExpr.Kind.SETOF ? CROSS : MUL;
			return at(new IteratedExpr(k, ind, k == IteratedExpr.Kind.PROBABILITY ? null : expr(level)), p);
		}
		// '(' makes a call, '[' a subscript, otherwise a plain reference; each following ".name"
		// wraps it in a suffix.
		Expr e = accept("(") ? new CallExpr(t, list(")"))
				: accept("[") ? new SubscriptExpr(t, list("]")) : new Reference(t);
		for (at(e, p); accept(".");)
			e = at(new SuffixExpr(e, new Suffix(name())), p);
		return e;
	}

	private List<Expr> list(String end) throws IOException {
		List<Expr> list = new ArrayList<>();
		// Raised so a '>' inside brackets is always a comparison.
		depth++;
		if (!accept(end)) {
			do
				list.add(expr());
			while (accept(","));
			expect(end);
		}
		depth--;
		return list;
	}

	private Indexing optIndexing() throws IOException {
		return is("{") ? indexing() : null;
	}

	/** {part, ... [: condition]}; in a part {@code i in S} or {@code (i, j) in S} names dummies. */
	private Indexing indexing() throws IOException {
		long p = pos();
		expect("{");
		depth++;
		List<Expr> parts = new ArrayList<>();
		// Both "{}" and "{: condition}" are accepted.
		if (!is("}") && !is(":"))
			do
				parts.add(part(expr()));
			while (accept(","));
		Expr condition = accept(":") ? expr() : null;
		expect("}");
		depth--;
		return at(new Indexing(parts, condition), p);
	}

	private static Expr part(Expr e) {
		// Only "x in S" parts are rewritten; other parts pass through unchanged.
		if (!(e instanceof BinaryExpr) || ((BinaryExpr) e).getKind() != BinaryExpr.Kind.IN)
			return e;
		BinaryExpr b = (BinaryExpr) e;
		Expr lhs = b.getLHS();
		// Each tuple item that is a name becomes a dummy; a one-item tuple is unwrapped, so "(i)
		// in S" is the same as "i in S".
		if (lhs instanceof ParenExpr) {
			List<Expr> items = new ArrayList<>();
			for (Expr item : ((ParenExpr) lhs).getItems())
				items.add(dummy(item));
			lhs = items.size() == 1 ? items.get(0) : at(new ParenExpr(items), lhs);
		} else {
			lhs = dummy(lhs);
		}
		return at(new BinaryExpr(BinaryExpr.Kind.IN, lhs, b.getRHS()), b);
	}

	private static Expr dummy(Expr e) {
		// Only plain names become dummies; other items, such as literals, stay expressions that
		// fix that position.
		return e instanceof Reference ? at(new IndexDef(((Reference) e).getName()), e) : e;
	}

	/**
	 * Braces read as a set: an Indexing if it names dummies, has a condition or a part that is a set
	 * by its syntax ({1..n}) or by its declaration ({ORIG, DEST}); else a SetLiteral.
	 */
	private Expr setExpr(Indexing b) {
		// A condition makes it an Indexing regardless of its parts.
		if (b.getCondition() != null)
			return b;
		for (Expr part : b.getParts()) {
			Object k = part instanceof BinaryExpr ? ((BinaryExpr) part).getKind() : null;
			String name = part instanceof Reference ? ((Reference) part).getName()
					: part instanceof SubscriptExpr ? ((SubscriptExpr) part).getName() : null;
			// A part counts as a set if it is a binary expression whose kind prints as one of the
			// listed words, a range, nested braces, or a name declared as a set.
			if (" in union diff symdiff cross ".contains(" " + k + " ") || part instanceof RangeExpr
					|| part instanceof SetLiteral || part instanceof Indexing
					|| (name != null && ids.get(name) instanceof SetDecl))
				return b;
		}
		return at(new SetLiteral(b.getParts()), b);
	}
}
