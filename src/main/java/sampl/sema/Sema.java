/*
 * Checks each top-level item handed over by the parser: it resolves names, types every expression,
 * reports misuse, and passes items with no errors to the consumer, registering declarations in the
 * identifier table. t() dispatches on the node class, need() and check() compare the result
 * against a bitmask of accepted kinds, and indexing() pushes dummies that callers later pop with
 * pop(mark). Per-item state (dummies, ctx, setDepth, errors, item) is reset in onItem. It also
 * resolves model and data file names against include folders, and looks up suffixes by reflection
 * on runtime classes.
 */
package sampl.sema;

import static sampl.types.Types.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.Integrality;
import sampl.Source;
import sampl.ast.*;
import sampl.parser.Action;
import sampl.parser.IdentifierTable;
import sampl.types.MapType;
import sampl.types.SetType;
import sampl.types.Type;

/**
 * Binds names, gives every expression its type (the one MethodEmitter's descriptors need), reports
 * errors, and hands each item without errors to the consumer at once. A null type marks an
 * expression with an error already reported, so that no error is reported twice.
 */
public class Sema implements Action {
	/**
	 * Where names are used: in a MODEL body (objective, constraint) a variable is VARIABLE, in a
	 * COMMAND its value (NUMERIC), in a DATA place (set and param declarations, any declaration's
	 * indexing) an error.
	 */
	private enum Ctx { DATA, MODEL, COMMAND }

	/** What a use accepts; see kinds(). */
	private static final int NUM = 1, STR = 2, SET = 4, LOG = 8, VAR = 16;
	/** Indexing modes: mark the part over the scenario set; give its dummy type SCENARIO. */
	private static final int MARK = 1, SCEN = 2;

	/**
	 * Built-in functions with their argument signatures: 'D' is a number and 'S' a set; the
	 * string's length is the arity except for VARARG, and an empty string means no arguments.
	 */
	private static final Map<String, Function> FUNCTIONS = new HashMap<>();
	static {
		for (String f : "abs sqrt exp log log10 sin cos tan asin acos atan sinh cosh tanh floor ceil round"
				.split(" "))
			FUNCTIONS.put(f, new Function(f, "D", Function.Kind.MATH));
		for (String f : new String[] {"max", "min"})
			FUNCTIONS.put(f, new Function(f, "D", Function.Kind.VARARG));
		FUNCTIONS.put("card", new Function("card", "S", Function.Kind.STATIC));
		for (String f : new String[] {"Normal", "Uniform", "Normal01", "Uniform01"})
			FUNCTIONS.put(f, new Function(f, f.endsWith("01") ? "" : "DD", Function.Kind.NONSTATIC));
	}

	private final DiagnosticHandler handler;
	private final ASTConsumer consumer;
	private final IdentifierTable ids;
	private final IncludeDirProvider includes;
	/** Index dummies in scope, innermost last. */
	private final List<IndexDef> dummies = new ArrayList<>();
	/**
	 * Decides in use() what an unsubscripted or subscripted variable, objective or constraint name
	 * means.
	 */
	private Ctx ctx;
	/** Above 0 inside a set expression. */
	private int setDepth;
	/**
	 * Errors in the current item; iterated() compares counts to tell whether a nested check added
	 * any.
	 */
	private int errors;
	/**
	 * The item being checked, used as the error position for nodes that have no source.
	 */
	private Node item;

	public Sema(DiagnosticHandler handler, ASTConsumer consumer, IdentifierTable ids,
			IncludeDirProvider includes) {
		this.handler = handler;
		this.consumer = consumer;
		this.ids = ids;
		this.includes = includes;
		// Predefined names exist from the start and are re-created after each reset.
		predefine();
	}

	@Override
	public void onItem(Node node) {
		// Each item starts with no dummies in scope.
		dummies.clear();
		// Turned into a ProblemDecl so that it is registered in the table below.
		if (node instanceof BasicStmt b && b.getKind() == BasicStmt.Kind.PROBLEM
				&& b.getArg() instanceof Reference r && ids.get(r.getName()) == null) {
			// problem P; with a new name declares P with no items.
			ProblemDecl d = new ProblemDecl(r.getName(), null, new ArrayList<>());
			d.setPosition(b);
			node = d;
		}
		item = node;
		errors = 0;
		setDepth = 0;
		ctx = Ctx.COMMAND;
		check(node);
		if (errors != 0) {
			// decl() may have put this param in the table early; it is removed only if the entry
			// is this same object and not an earlier declaration of that name.
			if (node instanceof ParameterDecl p && ids.get(p.getName()) == p)
				ids.remove(p.getName());
			return;
		}
		// Declarations are registered only once checked without errors; reset clears the table and
		// puts the predefined names back.
		if (node instanceof Decl d && !(d instanceof CheckDecl))
			ids.put(d.getName(), d);
		else if (node instanceof BasicStmt b && b.getKind() == BasicStmt.Kind.RESET) {
			ids.clear();
			predefine();
		}
		// The consumer sees only error-free items, in source order.
		consumer.onItem(node);
	}

	@Override
	public Source openSource(String filename) {
		if (!new File(filename).isAbsolute()) {
			String dirs = includes.getIncludes();
			// Include folders are tried in order and the first existing file wins; a blank setting
			// splits to a single empty entry, which is skipped.
			for (String dir : dirs != null ? dirs.trim().split("\\s+") : new String[0]) {
				File f = new File(dir, filename);
				if (!dir.isEmpty() && f.isFile())
					return open(f.getPath());
			}
		}
		// Otherwise the name is taken as given; null tells the parser the file cannot be opened.
		return new File(filename).isFile() ? open(filename) : null;
	}

	private static Source open(String path) {
		try {
			return Source.newFileSource(path);
		} catch (IOException e) {
			return null;
		}
	}

	/** The entities SAMPL.reset() creates, and Infinity. */
	private void predefine() {
		// A one-dimensional indexing over an empty set, so _var, _con and the other indexed names
		// take one subscript.
		Expr numbers = new SetLiteral(new ArrayList<>());
		numbers.setType(new SetType(1));
		Indexing ix = new Indexing(List.of(numbers), null);
		ix.setType(new SetType(1));
		for (String n : "_nvars _ncons _nobjs solve_exitcode solve_result_num Infinity".split(" "))
			def(new ParameterDecl(n, null, null, Integrality.CONTINUOUS, false), NUMERIC);
		for (String n : "solve_result _default_handler_path".split(" "))
			def(new ParameterDecl(n, null, null, null, false), SYMBOLIC);
		for (String n : "_varname _conname _objname _handler_desc _handler_lib".split(" "))
			def(new ParameterDecl(n, ix, null, null, false), SYMBOLIC);
		def(new VariableDecl("_var", ix, null, Integrality.CONTINUOUS), VARIABLE);
		def(new ConstraintDecl("_con", ix, null, false), CONSTRAINT);
		def(new ObjectiveDecl("_obj", ix, false, null), OBJECTIVE);
		def(new ProblemDecl("Initial", null, new ArrayList<>()), PROBLEM);
		def(new SetDecl("_HANDLERS", null, null, false), new SetType(1));
	}

	private void def(Decl d, Type valueType) {
		// Indexed declarations get a MapType around their value type.
		d.setType(d.getIndexing() != null ? new MapType(valueType) : valueType);
		ids.put(d.getName(), d);
	}

	private void error(Node n, String message) {
		// Falls back to the current item for nodes without a source.
		if (n == null || n.getSourceName() == null)
			n = item;
		++errors;
		handler.diagnostic(new Diagnostic(n.getSourceName(), n.getLine(), n.getColumn(), message));
	}

	private Referable lookup(String name) {
		// Scanned from the end so an inner dummy hides an outer one and a table entry of the same
		// name.
		for (int i = dummies.size() - 1; i >= 0; --i)
			if (dummies.get(i).getName().equals(name))
				return dummies.get(i);
		return ids.get(name);
	}

	private static Reference reference(IndexDef d) {
		Reference r = new Reference(d.getName());
		r.setPosition(d);
		return r;
	}

	private void pop(int mark) {
		dummies.subList(mark, dummies.size()).clear();
	}

	private void check(Node n) {
		// Dummies brought into scope while checking this node are popped on return.
		int mark = dummies.size();
		if (n instanceof Decl d)
			decl(d);
		else if (n instanceof OutputStmt o) {
			if (o.getFilename() != null)
				need(o.getFilename(), NUM | STR);
			indexing(o.getIndexing());
			List<Expr> args = o.getArgs();
			for (int i = 0; i < args.size(); ++i)
				outputArg(o.getKind(), args.get(i), i);
		} else if (n instanceof LetStmt l) {
			indexing(l.getIndexing());
			Type t = lvalue(l.getLHS(), false);
			// The right side must match the target: a set, a number, or for a symbolic target a
			// number or string.
			if (t != null)
				need(l.getRHS(), t instanceof SetType ? SET : t == NUMERIC ? NUM : NUM | STR);
		} else if (n instanceof ReadStmt r) {
			if (r.getFilename() != null)
				need(r.getFilename(), NUM | STR);
			indexing(r.getIndexing());
			// read targets are checked with read = true, which allows numbers only and no sets.
			for (Expr arg : r.getArgs())
				lvalue(arg, true);
		} else if (n instanceof IfStmt s) {
			need(s.getCondition(), NUM | LOG);
			check(s.getThen());
			if (s.getElse() != null)
				check(s.getElse());
		} else if (n instanceof ForStmt s) {
			indexing(s.getIndexing());
			check(s.getBody());
		} else if (n instanceof RepeatStmt s) {
			for (Condition c : new Condition[] {s.getPrecondition(), s.getPostcondition()})
				if (c != null)
					need(c.expr, NUM | LOG);
			check(s.getBody());
		} else if (n instanceof JumpStmt j) {
			// The parser leaves the target null when the jump is not inside a loop.
			if (j.getTarget() == null)
				error(j, (j.isBreak() ? "break" : "continue") + " outside a loop");
		} else if (n instanceof CompoundStmt s) {
			for (Node stmt : s.getStmts())
				check(stmt);
		} else if (n instanceof OptionStmt s) {
			for (Option o : s.getOptions()) {
				if (o.getProblem() != null)
					entity(o.getProblem(), false, "a problem", PROBLEM);
				if (o.getValue() != null)
					need(o.getValue(), NUM | STR);
			}
		} else if (n instanceof BasicStmt b)
			basic(b);
		else if (n instanceof TableIOStmt s)
			entity(s.getReference(), true, "a table", TABLE);
		else if (n instanceof SetDataStmt s) {
			// Data statements need an existing declaration of the right kind.
			if (!(ids.get(s.getName()) instanceof SetDecl))
				error(s, notA(s.getName(), "a set"));
		} else if (n instanceof ParamDataStmt s) {
			for (String name : s.getNames())
				if (!(ids.get(name) instanceof ParameterDecl))
					error(s, notA(name, "a parameter"));
		}
		pop(mark);
	}

	private String notA(String name, String what) {
		return name + (ids.get(name) == null ? " is not defined" : " is not " + what);
	}

	private void decl(Decl d) {
		// Reported, but checking goes on so the declaration's other errors are found too.
		if (!(d instanceof CheckDecl) && ids.get(d.getName()) != null)
			error(d, d.getName() + " is already defined");
		boolean entity = d instanceof VariableDecl || d instanceof ObjectiveDecl
				|| d instanceof ConstraintDecl;
		// DATA while indexing and set or param attributes are checked, so a variable there is an
		// error.
		ctx = Ctx.DATA;
		if (d.getIndexing() != null)
			// A param over the scenario set is marked so that MethodEmitter reads it with a scenario
			// dummy through getStochastic; a model entity's scenario dummy is Scenario.INSTANCE.
			indexing(d.getIndexing(), entity ? MARK | SCEN
					: d instanceof ParameterDecl p && !p.isSymbolic() ? MARK : 0, false);
		Type t;
		if (d instanceof SetDecl s)
			t = setType(s);
		else if (d instanceof ParameterDecl p) {
			// An uncertain (~ [lower, upper]) param holds SymmetricRVs: an Expr in bodies.
			t = p.isSymbolic() ? SYMBOLIC
					: p.getAttrs().stream().anyMatch(a -> a instanceof DistAttr) ? EXPR : NUMERIC;
			// Its own := or default may name its earlier members; onItem takes it out on errors.
			d.setType(d.getIndexing() != null ? new MapType(t) : t);
			if (ids.get(d.getName()) == null)
				ids.put(d.getName(), d);
			// A symbolic param may take string values; others only numbers.
			attrs(p, p.isSymbolic() ? NUM | STR : NUM);
		} else if (d instanceof VariableDecl) {
			attrs(d, NUM);
			t = VARIABLE;
		} else if (d instanceof ObjectiveDecl o) {
			// MODEL so variables in the body are typed VARIABLE rather than their values.
			ctx = Ctx.MODEL;
			need(o.getExpr(), NUM | VAR);
			t = OBJECTIVE;
		} else if (d instanceof ConstraintDecl c) {
			ctx = Ctx.MODEL;
			constraint(c.getExpr());
			t = CONSTRAINT;
		} else if (d instanceof ProblemDecl p) {
			for (Reference r : p.getItemRefs())
				entity(r, true, "a variable, objective or constraint", VARIABLE, OBJECTIVE, CONSTRAINT);
			t = PROBLEM;
		} else if (d instanceof CheckDecl c) {
			ctx = Ctx.COMMAND;
			need(c.getCondition(), NUM | LOG);
			t = LOGICAL;
		} else if (d instanceof TableDecl tab) {
			ctx = Ctx.COMMAND;
			table(tab);
			t = TABLE;
		} else
			t = TREE;
		// The final type, wrapped in a MapType when the declaration is indexed.
		d.setType(d.getIndexing() != null ? new MapType(t) : t);
		// Back to COMMAND, the default between declarations.
		ctx = Ctx.COMMAND;
	}

	/** Types the attributes; value is what an initial or default value may be. */
	private void attrs(Decl d, int value) {
		for (Attr a : d.getAttrs()) {
			if (a instanceof DistAttr da) {
				need(da.getLower(), NUM);
				need(da.getUpper(), NUM);
				continue;
			}
			UnaryAttr u = (UnaryAttr) a;
			switch (u.getKind()) {
			case IN, WITHIN -> {
				// setDepth only changes the wording of use()'s error to "in a set expression".
				++setDepth;
				need(u.getArg(), SET);
				--setDepth;
			}
			case ASSIGN, EQ, DEFAULT -> need(u.getArg(), value);
			case NE -> need(u.getArg(), NUM | STR);
			// A variable's bound may be random (a param read with the scenario dummy).
			default -> need(u.getArg(), d instanceof VariableDecl ? NUM | VAR : NUM);
			}
		}
	}

	/** The value type of a set: the dimension of dimen, else of the first set-valued attribute. */
	private Type setType(SetDecl s) {
		++setDepth;
		attrs(s, SET);
		--setDepth;
		int dim = 0;
		for (Attr a : s.getAttrs())
			if (a instanceof UnaryAttr u) {
				if (u.getKind() == UnaryAttr.Kind.DIMEN && u.getArg() instanceof NumericLiteral n)
					return new SetType((int) n.getValue());
				// Example: "set S dimen 2" gives SetType(2); "set T within A cross B" takes that
				// expression's dimension; with no set attribute the type is SetType(1).
				if (dim == 0 && u.getArg().getType() instanceof SetType t)
					dim = t.getDimension();
			}
		return new SetType(Math.max(dim, 1));
	}

	/** The top-level relation of a constraint is LOGICAL; its sides are typed as usual. */
	private void constraint(Expr e) {
		if (e instanceof DoubleInequalityExpr d) {
			// The double inequality's bounds must be constants; only the middle may hold
			// variables.
			need(d.getLower(), NUM); // constant bounds
			need(d.getExpr(), NUM | VAR);
			need(d.getUpper(), NUM);
		} else if (e instanceof BinaryExpr b && (b.getKind() == BinaryExpr.Kind.LE
				|| b.getKind() == BinaryExpr.Kind.GE || b.getKind() == BinaryExpr.Kind.EQ)) {
			need(b.getLHS(), NUM | VAR);
			need(b.getRHS(), NUM | VAR);
		} else {
			// Other relations are refused; the relation itself gets LOGICAL only when accepted.
			error(e, "constraint needs <=, >= or =");
			return;
		}
		e.setType(LOGICAL);
	}

	private void table(TableDecl t) {
		if (t.getStrings() != null)
			for (Expr s : t.getStrings())
				need(s, NUM | STR);
		if (t.getKeySet() != null)
			need(t.getKeySet(), SET);
		if (t.getKeys() != null)
			for (IndexDef k : t.getKeys()) {
				// Keys become symbolic dummies so column expressions can use them; check() pops
				// them when the item ends.
				k.setType(SYMBOLIC);
				dummies.add(k);
			}
		for (ColGroup c : t.getColumns())
			t(c.getExpr());
	}

	private void basic(BasicStmt b) {
		Expr arg = b.getArg();
		switch (b.getKind()) {
		case SHELL, WRITE -> {
			if (arg != null)
				need(arg, NUM | STR);
		}
		case SOLUTION -> {
			if (arg != null)
				string(arg);
		}
		case SOLVE -> {
			if (arg != null)
				entity(arg, false, "a problem or objective", PROBLEM, OBJECTIVE);
			if (b.getFilename() != null)
				need(b.getFilename(), NUM | STR);
		}
		case PROBLEM -> {
			if (arg != null)
				entity(arg, false, "a problem", PROBLEM);
		}
		default -> {
			// The remaining kinds are typed without a further check.
			if (arg != null)
				t(arg);
		}
		}
	}

	private void outputArg(OutputStmt.Kind kind, Expr arg, int i) {
		int mark = dummies.size();
		Expr e = arg;
		if (arg instanceof IndexedExpr x) {
			indexing(x.getIndexing());
			e = x.getArg();
		}
		if (kind == OutputStmt.Kind.XREF) {
			// xref accepts only a bare name that resolves to a declaration; an undefined name has
			// already been reported by ref().
			if (!(arg instanceof Reference r) || ref(r, true) != null && !(r.getTarget() instanceof Decl))
				error(arg, arg + " is not a model entity");
		} else if (kind == OutputStmt.Kind.EXPAND)
			entity(e, true, "an objective or constraint", OBJECTIVE, CONSTRAINT);
		else if (kind == OutputStmt.Kind.PRINTF && i == 0)
			string(e);
		else {
			Type t = t(e);
			Expr u = e;
			// Parentheses around a single item are unwrapped before deciding.
			while (u instanceof ParenExpr p && p.getNumItems() == 1)
				u = p.getItem(0);
			// display shows an indexed entity (or suffix) named bare as a whole.
			if (!(t instanceof MapType && kind == OutputStmt.Kind.DISPLAY && e == arg
					&& (u instanceof Reference || u instanceof SuffixExpr)))
				check(e, t, NUM | STR | SET | LOG);
		}
		// An indexed argument takes its inner expression's type.
		arg.setType(e.getType());
		pop(mark);
	}

	/** Types an assigned (let) or read item; returns its value type. */
	private Type lvalue(Expr e, boolean read) {
		// Only names, subscripted names and suffixes can be targets.
		if (!(e instanceof Reference || e instanceof SubscriptExpr || e instanceof SuffixExpr)) {
			error(e, e + " cannot be assigned");
			return null;
		}
		Type t = t(e);
		if (t == null)
			return null;
		// A suffix can be assigned only if its runtime class has a one-argument method of that
		// name.
		if (e instanceof SuffixExpr x && !settable(x)) {
			error(e, "suffix " + x.getSuffix().getName() + " cannot be set");
			return null;
		}
		Referable d = e.getTarget();
		// Params and variables can be assigned; sets only by let, not read; any settable suffix is
		// accepted.
		if (!(e instanceof SuffixExpr || d instanceof ParameterDecl || d instanceof VariableDecl
				|| !read && d instanceof SetDecl)) {
			error(e, e + " cannot be assigned");
			return null;
		}
		return check(e, t, read ? NUM : NUM | STR | SET);
	}

	/** Types e as a named entity whose value type is one of ok; map allows it unsubscripted. */
	private Type entity(Expr e, boolean map, String what, Type... ok) {
		if (!(e instanceof Reference || e instanceof SubscriptExpr)) {
			error(e, e + " is not " + what);
			return null;
		}
		// With entity = true, use() does not replace a variable, objective or constraint by its
		// value.
		Type t = e instanceof Reference r ? ref(r, true) : sub((SubscriptExpr) e, true);
		if (t == null)
			return null;
		// An indexed entity must be subscripted unless map allows it bare.
		if (t instanceof MapType m && !map) {
			error(e, subscripts(e.getTarget(), 0));
			return null;
		}
		// The value type is compared, so a bare indexed entity matches through its MapType.
		if (!Arrays.asList(ok).contains(t instanceof MapType m ? m.getValueType() : t)) {
			error(e, e + " is not " + what);
			return null;
		}
		return t;
	}

	private void string(Expr e) {
		Type t = t(e);
		if (t != null && t != STRING)
			error(e, what(e, t) + " used where a string is needed");
	}

	private static String subscripts(Referable r, int given) {
		// Example: x indexed over two sets and used bare gives "x needs 2 subscripts, not 0".
		int n = r.getIndexing() != null ? r.getIndexing().getDimension() : 0;
		return r.getName() + " needs " + n + (n == 1 ? " subscript" : " subscripts") + ", not " + given;
	}

	private static boolean numeric(Type t) {
		// Symbolic values count as numbers in arithmetic typing.
		return t == NUMERIC || t == SYMBOLIC;
	}

	private static int kinds(Expr e, Type t) {
		// A tuple is only accepted where strings are; VARIABLE and EXPR are VAR, and any other
		// type, such as an objective or an unsubscripted map, gives 0 and fails every check.
		if (e instanceof ParenExpr p && p.getNumItems() > 1)
			return STR; // a tuple: boxed like a string
		return t == NUMERIC ? NUM : t == SYMBOLIC ? NUM | STR : t == STRING ? STR : t == LOGICAL ? LOG
				: t instanceof SetType ? SET : t == VARIABLE || t == EXPR ? VAR : 0;
	}

	private static String what(Expr e, Type t) {
		// Words for error messages; other types use their own toString.
		return e instanceof ParenExpr p && p.getNumItems() > 1 ? "tuple" : t instanceof SetType ? "set"
				: t == NUMERIC ? "number" : t == LOGICAL ? "logical value" : t == SYMBOLIC ? "symbolic value"
				: t == EXPR ? (e instanceof SubscriptExpr ? "random parameter" : "expression with variables")
				: t.toString();
	}

	private Type need(Expr e, int kinds) {
		return check(e, t(e), kinds);
	}

	/** Returns t if e of type t may be used where kinds are accepted, else reports and gives null. */
	private Type check(Expr e, Type t, int kinds) {
		// A null type was already reported, so it passes silently.
		if (t == null || (kinds(e, t) & kinds) != 0)
			return t;
		// An unsubscripted indexed entity gets the subscript-count message instead.
		if (t instanceof MapType && e.getTarget() != null)
			error(e, subscripts(e.getTarget(), 0));
		else
			error(e, what(e, t) + " used where " + (kinds == SET ? "a set" : kinds == (NUM | LOG)
					? "a condition" : (kinds & STR) != 0 ? "a number or string" : "a number") + " is needed");
		return null;
	}

	private void indexing(Indexing ix) {
		if (ix != null)
			indexing(ix, 0, false);
	}

	/**
	 * Types an indexing and brings its dummies into scope (the caller pops them); each dummy's scope
	 * starts after its part. condExpr lets a probability's condition hold variables.
	 */
	private void indexing(Indexing ix, int mode, boolean condExpr) {
		// Indexing sets inside a model body are typed as DATA, so a variable in them is an error.
		Ctx saved = ctx;
		if (ctx == Ctx.MODEL)
			ctx = Ctx.DATA;
		++setDepth;
		List<Expr> parts = ix.getParts();
		// pos is the running dimension offset, recorded with the part index for the scenario
		// index.
		for (int i = 0, pos = 0; i < parts.size(); ++i) {
			Expr part = parts.get(i), set = part;
			if (part instanceof BinaryExpr b && (b.getKind() == BinaryExpr.Kind.IN
					|| b.getKind() == BinaryExpr.Kind.TILDE)) {
				set = b.getRHS();
				need(set, SET);
				// Example: in {i in S, (i, j) in T} the second i refers to the first dummy and
				// fixes that position; only j is new.
				Expr lhs = b.getLHS();
				// A tuple item naming a dummy in scope stays a reference to it and fixes that position.
				if (lhs instanceof ParenExpr p)
					p.getItems().replaceAll(it -> it instanceof IndexDef d
							&& lookup(d.getName()) instanceof IndexDef ? reference(d) : it);
				List<Expr> items = lhs instanceof ParenExpr p ? p.getItems() : List.of(lhs);
				// Items that are not dummies must be numbers or strings.
				for (Expr it : items)
					if (!(it instanceof IndexDef))
						need(it, NUM | STR);
				for (Expr it : items)
					if (it instanceof IndexDef d) {
						// SCENARIO only in SCEN mode, for a single dummy (not a tuple item) over a
						// scenario set.
						d.setType((mode & SCEN) != 0 && lhs == d && scenarioSet(set) ? SCENARIO : SYMBOLIC);
						dummies.add(d);
					}
				if (lhs instanceof ParenExpr)
					lhs.setType(SYMBOLIC);
				b.setType(LOGICAL);
			} else
				need(part, SET);
			// Only the first part over a scenario set is recorded.
			if ((mode & MARK) != 0 && !ix.hasScenarioIndex() && scenarioSet(set))
				ix.setScenarioIndex(i, pos);
			pos += part.getDimension();
		}
		Expr c = ix.getCondition();
		// For a probability, the condition is typed in the enclosing context and outside the set
		// depth, so it may hold variables.
		if (condExpr) {
			--setDepth;
			ctx = saved;
		}
		if (c != null) {
			Type t = t(c);
			// A probability's condition of type EXPR is accepted unchecked; any other condition
			// must be a number or logical.
			if (!condExpr || t != EXPR)
				check(c, t, NUM | LOG);
		}
		if (!condExpr)
			--setDepth;
		ctx = saved;
		// The indexing's type is a set of its total dimension.
		ix.setType(new SetType(ix.getDimension()));
	}

	private static boolean scenarioSet(Expr e) {
		// Parentheses around a single item are unwrapped.
		while (e instanceof ParenExpr p && p.getNumItems() == 1)
			e = p.getItem(0);
		return e instanceof Reference r && r.getTarget() instanceof SetDecl s && s.isScenarioSet();
	}

	private Type t(Expr e) {
		Type t;
		if (e instanceof NumericLiteral)
			t = NUMERIC;
		else if (e instanceof StringLiteral)
			t = STRING;
		else if (e instanceof Reference r)
			t = ref(r, false);
		else if (e instanceof SubscriptExpr s)
			t = sub(s, false);
		else if (e instanceof SuffixExpr s)
			t = suffix(s);
		else if (e instanceof ParenExpr p) {
			// One item is just that item; a tuple is SYMBOLIC when every member is a number or
			// string.
			if (p.getNumItems() == 1)
				t = t(p.getItem(0));
			else
				t = members(p.getItems()) ? SYMBOLIC : null;
		} else if (e instanceof SetLiteral s) {
			++setDepth;
			List<Expr> m = s.getMembers();
			// An empty literal has dimension 1; otherwise the first member decides, e.g. {(1, 2),
			// (3, 4)} has dimension 2.
			t = members(m) ? new SetType(m.isEmpty() ? 1 : memberDim(m.get(0))) : null;
			--setDepth;
		} else if (e instanceof RangeExpr r) {
			++setDepth;
			// The non-short-circuit & checks both bounds, so both can report errors.
			boolean ok = need(r.getLHS(), NUM) != null & need(r.getRHS(), NUM) != null;
			t = ok && (r.getBy() == null || need(r.getBy(), NUM) != null) ? new SetType(1) : null;
			--setDepth;
		} else if (e instanceof UnaryExpr u)
			t = unary(u);
		else if (e instanceof BinaryExpr b)
			t = binary(b);
		else if (e instanceof CallExpr c)
			t = call(c);
		else if (e instanceof IteratedExpr x)
			t = iterated(x);
		else if (e instanceof IndexedExpr || e instanceof Indexing) {
			// Dummies of the inner indexing are visible only within this expression.
			int mark = dummies.size();
			if (e instanceof IndexedExpr x) {
				indexing(x.getIndexing());
				t = t(x.getArg());
			} else {
				indexing((Indexing) e);
				t = e.getType();
			}
			pop(mark);
		} else if (e instanceof ConditionalExpr c)
			t = conditional(c);
		else if (e instanceof PiecewiseLinearExpr p)
			t = piecewise(p);
		else if (e instanceof IndexDef d)
			t = d.getType();
		else {
			error(e, e instanceof DoubleInequalityExpr ? "double inequality outside a constraint"
					: e + " is not allowed here");
			t = null;
		}
		// Every expression records its type, null after an error.
		e.setType(t);
		return t;
	}

	private Type ref(Reference r, boolean entity) {
		Referable target = lookup(r.getName());
		Type t = null;
		if (target == null)
			error(r, r.getName() + " is not defined");
		else {
			r.setTarget(target);
			// An unindexed declaration goes through use(); an indexed one used bare keeps its
			// MapType.
			t = target instanceof Decl d && d.getIndexing() == null ? use(r, d.getType(), entity)
					: target.getType();
		}
		r.setType(t);
		return t;
	}

	private Type sub(SubscriptExpr s, boolean entity) {
		Referable target = lookup(s.getName());
		List<Expr> subs = s.getSubscripts();
		if (target == null) {
			error(s, s.getName() + " is not defined");
			return null;
		}
		Indexing ix = target.getIndexing();
		// The name must be an indexed declaration with exactly as many subscripts as its
		// indexing's dimension.
		if (!(target instanceof Decl d) || ix == null || ix.getDimension() != subs.size()) {
			error(s, subscripts(target, subs.size()));
			return null;
		}
		s.setTarget(d);
		boolean ok = true, scenario = false;
		for (int i = 0; i < subs.size(); ++i) {
			Expr sub = subs.get(i);
			Type t = t(sub);
			// A scenario dummy counts only at the position recorded for the scenario set; for a
			// param read there the result is EXPR rather than the value type.
			if (t == SCENARIO)
				scenario |= i == ix.getScenarioSubIndex();
			else
				ok &= check(sub, t, NUM | STR) != null;
		}
		// A param read with the scenario dummy is a DiscreteRV (MethodEmitter's getStochastic).
		Type t = !ok ? null : scenario && d instanceof ParameterDecl ? EXPR
				: use(s, ((MapType) d.getType()).getValueType(), entity);
		s.setType(t);
		return t;
	}

	/** The type of a use of a declaration with value type t. */
	private Type use(Expr e, Type t, boolean entity) {
		// Only a variable, objective or constraint used as a value depends on the context.
		if (entity || t != VARIABLE && t != OBJECTIVE && t != CONSTRAINT)
			return t;
		if (ctx == Ctx.COMMAND)
			return NUMERIC; // the value, through getValue(key)
		if (ctx == Ctx.MODEL)
			return t;
		// In a DATA place such a name is an error.
		error(e, t + (setDepth > 0 ? " in a set expression" : " not allowed here"));
		return null;
	}

	private Type suffix(SuffixExpr x) {
		Expr r = x.getReference();
		Type t = r instanceof Reference ref ? ref(ref, true) : r instanceof SubscriptExpr s ? sub(s, true)
				: t(r);
		if (t == null)
			return null;
		Type v = t instanceof MapType m ? m.getValueType() : t;
		Suffix suffix = x.getSuffix();
		// Only entity types have a runtime class to search for suffixes.
		Class<?> cls = v == VARIABLE || v == CONSTRAINT || v == OBJECTIVE ? runtimeClass(v) : null;
		Method m = method(cls, suffix.getName());
		// A companion "<name>Internal" method, if present, supplies the return type and is marked
		// on the suffix.
		Method internal = m != null ? method(cls, suffix.getName() + "Internal") : null;
		Class<?> c = m == null ? null : (internal != null ? internal : m).getReturnType();
		// double gives NUMERIC, String STRING and Object SYMBOLIC; any other return type means the
		// suffix is not defined.
		Type st = c == double.class ? NUMERIC : c == String.class ? STRING : c == Object.class ? SYMBOLIC
				: null;
		if (st == null) {
			error(x, "suffix " + suffix.getName() + " is not defined");
			return null;
		}
		suffix.setInternal(internal != null);
		suffix.setType(st);
		// An indexed entity's suffix is itself indexed.
		return t instanceof MapType ? new MapType(st) : st;
	}

	/** Whether the runtime class has a setter, a one-argument method, for the suffix. */
	private static boolean settable(SuffixExpr x) {
		Suffix suffix = x.getSuffix();
		Type t = x.getReference().getType();
		String name = suffix.getName() + (suffix.isInternal() ? "Internal" : "");
		// The Internal name is used when suffix() found the companion method.
		for (Method m : runtimeClass(t instanceof MapType mt ? mt.getValueType() : t).getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == 1)
				return true;
		return false;
	}

	/** The runtime class of an entity value type, e.g. sampl.lang.Variable for VARIABLE; or null. */
	private static Class<?> runtimeClass(Type t) {
		String d = t.getDescriptor();
		try {
			// Example: a descriptor "La/b/C;" gives the class name a.b.C; the class is loaded
			// without being initialised.
			return Class.forName(d.substring(1, d.length() - 1).replace('/', '.'), false,
					Sema.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** A public method without parameters of the runtime class (null: none), by reflection. */
	private static Method method(Class<?> cls, String name) {
		try {
			Method m = cls != null ? cls.getMethod(name) : null;
			// Methods declared by Object are excluded, so names like toString are never suffixes.
			return m != null && m.getDeclaringClass() != Object.class ? m : null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private boolean members(List<Expr> members) {
		boolean ok = true;
		// The non-short-circuit &= checks every member, so each reports its error.
		for (Expr m : members)
			ok &= need(m, NUM | STR) != null;
		return ok;
	}

	private static int memberDim(Expr e) {
		// Unwraps single parentheses; a remaining tuple gives its item count.
		while (e instanceof ParenExpr p && p.getNumItems() == 1)
			e = p.getItem(0);
		return e instanceof ParenExpr p ? p.getNumItems() : 1;
	}

	private Type unary(UnaryExpr u) {
		// not takes a number or logical; minus keeps variables as EXPR and turns a symbolic
		// operand into NUMERIC.
		if (u.getKind() == UnaryExpr.Kind.NOT)
			return need(u.getArg(), NUM | LOG) != null ? LOGICAL : null;
		Type t = need(u.getArg(), NUM | VAR);
		// Unary plus leaves its operand as it is.
		return t == null || u.getKind() == UnaryExpr.Kind.PLUS ? t : numeric(t) ? NUMERIC : EXPR;
	}

	private Type binary(BinaryExpr b) {
		Expr lhs = b.getLHS(), rhs = b.getRHS();
		Type l, r;
		switch (b.getKind()) {
		case OR, AND -> {
			l = need(lhs, NUM | LOG);
			r = need(rhs, NUM | LOG);
			return l == null || r == null ? null : LOGICAL;
		}
		case LT, GT -> {
			l = need(lhs, NUM);
			r = need(rhs, NUM);
			return l == null || r == null ? null : LOGICAL;
		}
		case EQ, NE -> {
			l = need(lhs, NUM | STR);
			r = need(rhs, NUM | STR);
			return l == null || r == null ? null : LOGICAL;
		}
		case IN, NOTIN, TILDE -> {
			l = need(lhs, NUM | STR);
			r = need(rhs, SET);
			return l == null || r == null ? null : LOGICAL;
		}
		// Union, diff and symdiff keep the left type; cross adds the dimensions, e.g. a 1-set
		// cross a 2-set gives 3.
		case UNION, DIFF, SYMDIFF, CROSS -> {
			++setDepth;
			l = need(lhs, SET);
			r = need(rhs, SET);
			--setDepth;
			return l == null || r == null ? null : b.getKind() != BinaryExpr.Kind.CROSS ? l
					: new SetType(lhs.getDimension() + rhs.getDimension());
		}
		case CONCAT -> {
			l = need(lhs, NUM | STR);
			r = need(rhs, NUM | STR);
			return l == null || r == null ? null : STRING;
		}
		// Example: x + 1 with x a variable gives EXPR, 2 * 3 gives NUMERIC, and a <= b on numbers
		// gives LOGICAL. Unlike < and >, these accept variables.
		case LE, GE, ADD, SUB, MUL, DIV -> {
			// With variables: built through ExprBuilder, or BinaryExpr.le/ge (a probability's condition).
			l = need(lhs, NUM | VAR);
			r = need(rhs, NUM | VAR);
			boolean num = numeric(l) && numeric(r);
			return l == null || r == null ? null : !num ? EXPR
					: b.getKind() == BinaryExpr.Kind.LE || b.getKind() == BinaryExpr.Kind.GE ? LOGICAL : NUMERIC;
		}
		case EXP -> {
			l = need(lhs, NUM | VAR);
			// The exponent must be a constant number.
			r = need(rhs, NUM);
			return l == null || r == null ? null : numeric(l) ? NUMERIC : EXPR;
		}
		default -> { // less, div, mod
			l = need(lhs, NUM);
			r = need(rhs, NUM);
			return l == null || r == null ? null : NUMERIC;
		}
		}
	}

	private Type call(CallExpr c) {
		Function f = FUNCTIONS.get(c.getName());
		List<Expr> args = c.getArgs();
		if (f == null) {
			error(c, c.getName() + " is not defined");
			return null;
		}
		boolean vararg = f.getKind() == Function.Kind.VARARG;
		// VARARG functions need at least one argument; the others exactly their arity, so sqrt(a,
		// b) is refused.
		if (vararg ? args.isEmpty() : args.size() != f.getArgTypes().length()) {
			error(c, "wrong number of arguments to " + c.getName());
			return null;
		}
		boolean ok = true;
		for (int i = 0; i < args.size(); ++i)
			ok &= need(args.get(i), vararg || f.getArgTypes().charAt(i) == 'D' ? NUM : SET) != null;
		c.setFunction(f);
		return ok ? NUMERIC : null;
	}

	private Type iterated(IteratedExpr x) {
		// The first pass uses mode 0; dummies are popped so a second pass starts from the same
		// scope.
		int mark = dummies.size(), errs = errors;
		Type t = iterate(x, 0);
		pop(mark);
		// The extra pass runs only when the first added no errors, so nothing is reported twice.
		if (t == EXPR && errors == errs && (x.getKind() == IteratedExpr.Kind.EXPECTATION
				|| x.getKind() == IteratedExpr.Kind.PROBABILITY)) {
			// With variables it becomes a runtime CallExpr: no loop runs, so the one dummy must be
			// over the scenario set and load Scenario.INSTANCE.
			List<Expr> parts = x.getIndexing().getParts();
			if (parts.size() != 1 || !scenarioSet(parts.get(0) instanceof BinaryExpr b ? b.getRHS()
					: parts.get(0))) {
				error(x, x.getKind() + " with variables must be over the scenario set");
				return null;
			}
			// The rerun in SCEN mode gives the scenario dummy type SCENARIO, so param reads inside
			// become random values.
			t = iterate(x, SCEN);
			pop(mark);
		}
		return t;
	}

	private Type iterate(IteratedExpr x, int mode) {
		Indexing ix = x.getIndexing();
		// Only a probability lets its condition hold variables.
		indexing(ix, mode, x.getKind() == IteratedExpr.Kind.PROBABILITY);
		Expr arg = x.getArg();
		Type t;
		switch (x.getKind()) {
		case SUM -> {
			t = need(arg, NUM | VAR);
			return t == null ? null : numeric(t) ? NUMERIC : EXPR;
		}
		case EXPECTATION -> {
			t = need(arg, NUM | VAR);
			// Symbolic values pass need() but are refused here.
			if (t != SYMBOLIC)
				return t == null ? null : t == NUMERIC ? NUMERIC : EXPR;
			error(arg, "symbolic value used where a number is needed");
			return null;
		}
		case PROBABILITY -> {
			if (ix.getCondition() == null) {
				error(x, "probability needs a condition");
				return null;
			}
			t = ix.getCondition().getType();
			return t == null ? null : t == EXPR ? EXPR : NUMERIC;
		}
		case EXISTS, FORALL -> {
			return need(arg, NUM | LOG) != null ? LOGICAL : null;
		}
		case UNION, SETOF -> {
			++setDepth;
			t = need(arg, x.getKind() == IteratedExpr.Kind.UNION ? SET : NUM | STR);
			--setDepth;
			// A union of sets keeps the set type; setof builds a set with the members' dimension.
			return t == null || t instanceof SetType ? t : new SetType(memberDim(arg));
		}
		default -> { // prod, min, max
			return need(arg, NUM) != null ? NUMERIC : null;
		}
		}
	}

	/**
	 * NUMERIC if both branches are numeric, EXPR if one has variables (the other then numeric),
	 * STRING if both are strings, a set if both are, else SYMBOLIC: MethodEmitter converts only
	 * numeric branches.
	 */
	private Type conditional(ConditionalExpr c) {
		Type k = need(c.getCondition(), NUM | LOG);
		Type a = need(c.getThen(), NUM | STR | SET | VAR);
		// A missing else counts as a number.
		Type b = c.getElse() != null ? need(c.getElse(), NUM | STR | SET | VAR) : NUMERIC;
		if (k == null || a == null || b == null)
			return null;
		int ka = kinds(c.getThen(), a), kb = c.getElse() != null ? kinds(c.getElse(), b) : NUM;
		// Example: "if c then x else 0" with x a variable gives EXPR; a string, set or symbolic
		// branch prevents this.
		if (((ka | kb) & VAR) != 0 && a != SYMBOLIC && b != SYMBOLIC && ((ka | kb) & (STR | SET)) == 0)
			return EXPR;
		// Equal types are kept, e.g. two strings give STRING, except VARIABLE and EXPR.
		if (a == b && a != VARIABLE && a != EXPR)
			return a;
		if (a instanceof SetType && b instanceof SetType)
			return a;
		// Mixed numbers and strings give SYMBOLIC, e.g. "if c then 1 else 'a'".
		if (((ka | kb) & (SET | VAR)) == 0)
			return SYMBOLIC;
		error(c, "then and else have different types");
		return null;
	}

	private Type piecewise(PiecewiseLinearExpr p) {
		boolean ok = true;
		for (List<Expr> list : List.of(p.getBreakpoints(), p.getSlopes()))
			for (Expr e : list) {
				int mark = dummies.size();
				Expr v = e;
				// Each breakpoint or slope may be indexed; its dummies are popped after it.
				if (e instanceof IndexedExpr x) {
					indexing(x.getIndexing());
					v = x.getArg();
				}
				ok &= need(v, NUM) != null;
				e.setType(v.getType());
				pop(mark);
			}
		Type t = need(p.getArg(), NUM | VAR);
		if (t == EXPR) {
			// PiecewiseLinear takes a Variable.
			error(p.getArg(), "expression with variables used where a variable is needed");
			return null;
		}
		// A variable argument makes the result EXPR; a numeric one gives NUMERIC.
		return !ok || t == null ? null : t == VARIABLE ? EXPR : NUMERIC;
	}
}
