/*
 * Writes an expanded problem as NL text through one shared writer field. The output is a header of
 * counts, then each constraint's and objective's nonlinear expression, then the constraint and
 * variable bound lines, the cumulative column counts, and finally the linear terms of each
 * constraint and objective. writeExpanded(ep, name, writer) assigns the writer before anything is
 * written. The package-level helpers that emit n, v and o lines use the same writer while
 * expressions are written through expr.write(this).
 */
package sampl.lang;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import sampl.Util;

/**
 * Produce NL representation of problem
 */
final class NLConnection extends SolverConnection {

	private Writer writer;

	private void write(String s) throws IOException {
		writer.append(s);
	}

	private void write(int n) throws IOException {
		writer.append(Integer.toString(n));
	}

	private void write(char c) throws IOException {
		writer.append(c);
	}

	private void write(double x) throws IOException {
		// Whole numbers in long range print without a fraction, so 3.0 becomes "3", while 2.5
		// stays "2.5".
		if ((long) x == x) {
			write(Long.toString((long) x));
		} else {
			write(Double.toString(x));
		}
	}

	// Write one NL bound line
	private void writeBounds(double lb, double ub) throws IOException {
		// Bound codes are 0 for both bounds, 1 for upper only, 2 for lower only, 3 for free and 4
		// for equal. For example, lb 1 with an infinite ub gives the line "2 1".
		if (lb != Double.NEGATIVE_INFINITY) {
			if (ub == Double.POSITIVE_INFINITY) {
				write("2 ");
				write(lb);
				write(Util.NEWLINE);
			} else if (Double.compare(lb, ub) == 0) {
				write("4 ");
				write(lb);
				write(Util.NEWLINE);
			} else {
				write("0 ");
				write(lb);
				write(' ');
				write(ub);
				write(Util.NEWLINE);
			}
		} else {
			if (ub != Double.POSITIVE_INFINITY) {
				write("1 ");
				write(ub);
				write(Util.NEWLINE);
			} else {
				write('3');
				write(Util.NEWLINE);
			}
		}
	}

	// Write linear terms in a linear expression; integer variables come last
	private void write(int numContinuousVars, List<LinearTerm> linear, char type, int index) throws IOException {
		// An item without linear terms writes nothing, not even its header line.
		if (linear == null) {
			return;
		}
		write(type);
		write(index);
		write(' ');
		// The header count covers all terms, including the discrete ones that are deferred below.
		write(linear.size());
		write(Util.NEWLINE);
		List<LinearTerm> intTerms = null;
		for (LinearTerm term : linear) {
			int varIndex = term.getVariable().index();
			// Indices at or above numContinuousVars count as discrete and are held back, so they
			// appear after every continuous term while each group keeps its list order.
			if (varIndex >= numContinuousVars) {
				if (intTerms == null) {
					intTerms = new ArrayList<>();
				}
				intTerms.add(term);
			} else {
				write(varIndex);
				write(' ');
				write(term.getCoefficient());
				write(Util.NEWLINE);
			}
		}
		if (intTerms == null) {
			return;
		}

		for (LinearTerm term : intTerms) {
			write(term.getVariable().index());
			write(' ');
			write(term.getCoefficient());
			write(Util.NEWLINE);
		}
	}

	void writeConstant(double value) throws IOException {
		write('n');
		write(value);
		write(Util.NEWLINE);
	}

	void write(Variable var) throws IOException {
		write('v');
		write(var.index());
		write(Util.NEWLINE);
	}

	void writeOp(int code) throws IOException {
		write('o');
		write(code);
		write(Util.NEWLINE);
	}

	void writeInt(int value) throws IOException {
		write(value);
		write(Util.NEWLINE);
	}

	void writeExpanded(ExpandedProblem ep, String name, Writer writer) throws IOException {
		Variable[] vars = ep.getVariables();
		Objective[] objs = ep.getObjectives();
		Constraint cons[] = ep.getConstraints();
		int numVars = vars.length;
		this.writer = writer;

		// Header
		write(linearizedPL() ? "g8 0 1 0 6 20020528 0 4 1" : "g3 0 1 0");
		write("\t# problem ");
		write(name);
		write(Util.NEWLINE);
		write(' ');
		write(numVars);
		write(' ');
		write(cons.length);
		write(' ');
		write(objs.length);
		write(' ');
		write(ep.numRanges());
		write(' ');
		write(ep.numEquations());
		write("\t# vars, constraints, objectives, ranges, eqns");
		write(Util.NEWLINE);
		write(' ');
		write(ep.numNonlinearCons());
		write(' ');
		write(ep.numNonlinearObjs());
		write("\t# nonlinear constraints, objectives");
		write(Util.NEWLINE);
		write(" 0 0\t# network constraints: nonlinear, linear");
		write(Util.NEWLINE);
		write(' ');
		write(ep.numConNonlinearVars());
		write(' ');
		write(ep.numObjNonlinearVars());
		write(" 0\t# nonlinear vars in constraints, objectives, both");
		write(Util.NEWLINE);
		write(" 0 0 0 1\t# linear network variables; functions; arith, flags");
		write(Util.NEWLINE);
		write(' ');
		write(ep.numBinaries());
		write(' ');
		write(ep.numIntegers());
		write(" 0 0 0" + "\t# discrete variables: binary, integer, nonlinear (b,c,o)");
		write(Util.NEWLINE);
		write(' ');
		write(ep.numConNonzeros());
		write(' ');
		write(ep.numObjNonzeros());
		write("\t# nonzeros in Jacobian, gradients");
		write(Util.NEWLINE);
		write(" 0 0\t# max name lengths: constraints, variables");
		write(Util.NEWLINE);
		write(" 0 0 0 0 0\t# common exprs: b,c,o,c1,o1");
		write(Util.NEWLINE);

		// Constraint nonlinear terms
		for (int i = 0; i < cons.length; i++) {
			write('C');
			write(i);
			write(Util.NEWLINE);
			Expr expr = cons[i].getNonlinear();
			// A constraint with no nonlinear part still needs an expression, so the constant zero
			// is written.
			if (expr != null) {
				expr.write(this);
			} else {
				write("n0");
				write(Util.NEWLINE);
			}
		}
		// Objective nonlinear terms
		for (int i = 0; i < objs.length; i++) {
			Objective obj = objs[i];
			write('O');
			write(i);
			write(' ');
			// 1 marks a maximization objective and 0 a minimization.
			write(obj.map().isMaximization() ? 1 : 0);
			write(Util.NEWLINE);
			Expr expr = obj.getNonlinear();
			if (expr != null) {
				// An objective's constant goes into its nonlinear expression, if it has one.
				if (obj.constant() != 0)
					expr = WeightedSum.newAddition(expr, new Number(obj.constant()));
				expr.write(this);
			} else {
				writeConstant(obj.constant());
			}
		}
		// Constraint bounds
		if (cons.length != 0) {
			write('r');
			write(Util.NEWLINE);
			for (Constraint con : cons) {
				writeBounds(con.lb(), con.ub());
			}
		}
		// Variable bounds
		write('b');
		write(Util.NEWLINE);
		for (Variable v : vars) {
			writeBounds(v.lb(), v.ub());
		}
		// Cumulative Jacobian column counts
		write('k');
		// Only numVars - 1 cumulative counts are written; the last column's count follows from the
		// total. Counts 2, 0, 3 give the lines 2 and 2.
		write(numVars - 1);
		write(Util.NEWLINE);
		int offset = 0;
		int[] numVarLinearTerms = ep.numVarLinearTerms();
		for (int i = 0; i < numVars - 1; i++) {
			offset += numVarLinearTerms[i];
			write(offset);
			write(Util.NEWLINE);
		}
		// Jacobian sparsity for constraints
		// Gradient sparsity for objectives
		int numContinuousVars = numVars - ep.numBinaries() - ep.numIntegers();
		for (int i = 0; i < cons.length; i++) {
			write(numContinuousVars, cons[i].getLinear(), 'J', i);
		}
		for (int i = 0; i < objs.length; i++) {
			write(numContinuousVars, objs[i].getLinear(), 'G', i);
		}
	}

	public NLConnection() {
		// default constructor
	}

	/**
	 * writeExpanded(ep, name, writer) replaces this writer with its own argument.
	 */
	public NLConnection(Writer w) {
		writer = w;
	}

	@Override
	public void writeExpanded(ExpandedProblem ep, WriterProvider wp) throws IOException {
		Writer writer = wp.newWriter(".nl");
		// The writer is closed even if writing throws, and the problem is named after the output
		// file without its extension.
		try {
			writeExpanded(ep, wp.filenameWithoutExt(), writer);
		} finally {
			writer.close();
		}
	}
}
