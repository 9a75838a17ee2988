package sampl.lang;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashSet;
import java.util.List;

import sampl.Integrality;
import sampl.SAMPLException;

public class MPSConnection extends SolverConnection {

	PrintWriter writer;
	private boolean hasBounds;
	double[] rhs;

	/**
	 * Integral values lose their ".0" (3.0 gives "3"); longer strings are cut to 7 significant
	 * digits, so 0.30000000000000004 gives "0.3".
	 */
	static String format(double value) {
		String valueStr = Double.toString(value);
		if (valueStr.endsWith(".0"))
			valueStr = valueStr.substring(0, valueStr.length() - 2);
		if (valueStr.length() > 12) {
			BigDecimal bd = new BigDecimal(value, MathContext.DECIMAL32);
			valueStr = bd.stripTrailingZeros().toString();
		}
		return valueStr;
	}

	/**
	 * Names are 1-based and zero-padded: index 0 gives "C0001".
	 */
	static String getColName(int index) {
		return String.format("C%04d", index + 1);
	}

	static String getRowName(int index) {
		return String.format("R%04d", index + 1);
	}

	void writeHeader(String name) {
		writer.println(name);
	}

	void writeHeader(String name1, String name2) {
		writer.format("%-14s%s%n", name1, name2);
	}

	void writeData(String code, String name) {
		writer.format(" %-2s %s%n", code, name);
	}

	void writeData(String code, String name1, String name2, String value,
			String name3) {
		// Pads name3 so that it starts at a fixed column whatever the width of value.
		writer.format(" %-2s %-8s  %-8s  %s", code, name1, name2, value);
		if (name3 != null)
			writer.format("%" + (15 - value.length()) + "s%s%n", "", name3);
		else
			writer.println();
	}

	void writeData(String name1, String name2, double value) {
		writeData("", name1, name2, format(value), null);
	}

	void writeData(String name1, String name2, String name3) {
		writer.format("    %-8s  %-8s", name1, name2);
		if (name3 != null)
			writer.format("                 %s%n", name3);
		else
			writer.println();
	}

	/** Whether the objective's constant gets the extra column. */
	boolean hasConstantColumn(Objective obj) {
		return obj.constant() != 0;
	}

	void writeBound(String code, int colIndex, double value) {
		// The BOUNDS header is written before the first bound only, so a problem with no bounds
		// has no BOUNDS section.
		if (!hasBounds) {
			hasBounds = true;
			writeHeader("BOUNDS");
		}
		writer.format(" %-2s %-8s  %-8s", code, "BOUND", getColName(colIndex));
		// FR, MI and PL take no value.
		if (!"FR MI PL".contains(code)) {
			writer.print("  ");
			writer.println(format(value));
		} else
			writer.println();
	}

	void writeMPS(ExpandedProblem ep, WriterProvider wp, String ext,
			boolean writeEmptyRHS) throws IOException, SAMPLException {
		// write problem in MPS format
		if (ep.numNonlinearCons() != 0 || ep.numNonlinearObjs() != 0)
			throw new SAMPLException("MPS can't be written because problem is"
					+ " nonlinear");
		// The nonlinear check runs before this, so a nonlinear problem throws without opening a
		// writer.
		writer = new PrintWriter(wp.newWriter(ext));
		try {
			writeHeader("NAME", wp.filenameWithoutExt());

			// Row names
			writeHeader("ROWS");
			Constraint[] cons = ep.getConstraints();
			int numCons = cons.length;
			rhs = new double[numCons];
			int rangeIndex = 0;

			// write constraints; put the ranges in another array
			int[] rangeCons = null;
			double[] ranges = null;
			// These arrays are sized by ep.numRanges(), which must match the number of rows below
			// whose two bounds are finite and different.
			if (ep.numRanges() != 0) {
				rangeCons = new int[ep.numRanges()];
				ranges = new double[ep.numRanges()];
			}
			for (int i = 0; i < numCons; i++) {
				Constraint con = cons[i];
				double lb = con.lb(), ub = con.ub();
				String code;
				// A row with no finite bound becomes a free N row, and its rhs stays 0.
				if (lb == Double.NEGATIVE_INFINITY) {
					if (ub != Double.POSITIVE_INFINITY) {
						rhs[i] = ub;
						code = "L";
					} else
						code = "N";
				} else {
					code = "G";
					rhs[i] = lb;
					if (ub != Double.POSITIVE_INFINITY) {
						// Ranged rows are written as G at lb with range ub - lb: bounds 2..5 give
						// rhs 2 and range 3.
						if (lb != ub) {
							rangeCons[rangeIndex] = i;
							ranges[rangeIndex++] = ub - lb;
						} else
							code = "E";
					}
				}
				writeData(code, getRowName(i));
			}

			Objective[] objs = ep.getObjectives();
			// Objective rows are numbered after the constraint rows.
			for (int i = 0; i < objs.length; i++)
				writeData("N", getRowName(numCons + i));

			Variable[] vars = ep.getVariables();
			int numVars = vars.length;

			// Determine integer variables and the number of nonzeros in each
			// column; at the same time, create array of column offsets
			HashSet<Integer> intVars = null;
			int[] numVarLinearTerms = ep.numVarLinearTerms();
			int[] colOffsets = new int[numVars + 1];
			for (int i = 0; i < numVars; i++) {
				Variable var = vars[i];
				if (var.map().getType() != Integrality.CONTINUOUS) {
					if (intVars == null)
						intVars = new HashSet<>();
					intVars.add(i);
				}
				// Shifted by one so that the prefix sum below gives each column's start offset.
				colOffsets[i + 1] = numVarLinearTerms[i];
			}

			// Add counts of linear terms in objectives to each column count.
			// Also determine objective constant, that of the first objective whose row gets it.
			double objConst = objs.length == 0 ? 0 : objs[0].constant();
			boolean constColumn = objs.length != 0 && hasConstantColumn(objs[0]);
			for (Objective obj : objs) {
				List<LinearTerm> linear = obj.getLinear();
				if (linear != null)
					for (LinearTerm term : linear)
						++colOffsets[term.getVariable().index() + 1];
			}

			// Accum; colOffsets[i]..colOffsets[i+1] will be the range in
			// the row indices and values for column i for use in the COLUMNS
			// section below
			for (int i = 0; i < numVars; i++)
				colOffsets[i + 1] += colOffsets[i];

			// Temp arrays for row indices and coefficients in COLUMNS section;
			// filling column i advances colOffsets[i] to the start of column i+1
			int[] rowIndices = new int[ep.numConNonzeros()
					+ ep.numObjNonzeros()];
			double[] values = new double[ep.numConNonzeros()
					+ ep.numObjNonzeros()];
			// Constraints are filled before objectives, so within a column the constraint rows
			// come first. After both loops colOffsets[i] is the end of column i, e.g. [2, 2, 5,
			// 5].
			for (int i = 0; i < cons.length; i++) {
				Constraint con = cons[i];
				List<LinearTerm> linear = con.getLinear();
				if (linear == null)
					continue;
				for (LinearTerm term : con.getLinear()) {
					int itemIndex = colOffsets[term.getVariable().index()]++;
					rowIndices[itemIndex] = i;
					values[itemIndex] = term.getCoefficient();
				}
			}
			for (int i = 0; i < objs.length; i++) {
				Objective obj = objs[i];
				List<LinearTerm> linear = obj.getLinear();
				if (linear == null)
					continue;
				for (LinearTerm term : linear) {
					int itemIndex = colOffsets[term.getVariable().index()]++;
					rowIndices[itemIndex] = numCons + i;
					values[itemIndex] = term.getCoefficient();
				}
			}
			// Output COLUMNS section; j is the index into the row indices and
			// values arrays for column i
			writeHeader("COLUMNS");
			int j = 0;
			for (int i = 0; i < numVars; i++) {
				String colName = getColName(i);
				boolean isInt = intVars != null && intVars.contains(i);
				// Each integer column is wrapped in its own INTORG/INTEND marker pair.
				if (isInt)
					writeData("INT1", "'MARKER'", "'INTORG'");
				// j carries over from the previous column, so the entries printed run from the end
				// of column i-1 to the end of column i.
				for (; j < colOffsets[i]; j++)
					writeData(colName, getRowName(rowIndices[j]), values[j]);
				if (isInt)
					writeData("INT1END", "'MARKER'", "'INTEND'");
			}
			// Use column numVars as an extra column for the objective constant,
			// if nonzero (or random, for SMPS)
			if (constColumn)
				writeData(getColName(numVars), getRowName(numCons), 1);

			// Output RHS section
			writeHeader("RHS");
			boolean emptyRHS = true;
			for (int i = 0; i < numCons; i++) {
				// Zero right-hand sides are the MPS default and are not written.
				if (rhs[i] != 0) {
					writeData("B", getRowName(i), rhs[i]);
					emptyRHS = false;
				}
			}
			// The dummy entry is written at most once, and always against the first row.
			if (emptyRHS && !writeEmptyRHS)
				for (int i = 0; i < numCons; i++)
					if (cons[i].lb() == 0) {
						// Dummy RHS entry so that the RHS section is not empty
						writeData("B", getRowName(0), 0);
						break;
					}

			// Output RANGES section
			if (ep.numRanges() != 0) {
				writeHeader("RANGES");
				for (int i = 0; i < ep.numRanges(); i++)
					writeData("RANGE", getRowName(rangeCons[i]), ranges[i]);
			}

			// Output BOUNDS section
			int index = -1;
			for (Variable var : vars) {
				++index;
				double lb = var.lb(), ub = var.ub();
				// MPS columns default to a lower bound of 0, so a zero lower bound is not written.
				if (lb == Double.NEGATIVE_INFINITY) {
					if (ub == Double.POSITIVE_INFINITY)
						writeBound("FR", index, 0);
					else
						writeBound("MI", index, 0);
				} else if (lb != 0)
					writeBound("LO", index, lb);
				if (ub != Double.POSITIVE_INFINITY)
					writeBound("UP", index, ub);
				else if (lb != Double.NEGATIVE_INFINITY && intVars != null && intVars.contains(index))
					writeBound("PL", index, 0); // else read as binary; FR is free above already
			}

			// Output objective constant by fixing the extra column
			if (constColumn) {
				// Setting both bounds to objConst fixes the extra column at that value.
				writeBound("LO", numVars, objConst);
				writeBound("UP", numVars, objConst);
			}

			writeHeader("ENDATA");
		} finally {
			// Closed even when writing fails part way.
			writer.close();
		}
	}

	@Override
	void writeExpanded(ExpandedProblem ep, WriterProvider wp) throws IOException, SAMPLException {
		// writeEmptyRHS is true here, so the dummy RHS entry is never written on this path.
		writeMPS(ep, wp, ".mps", true);
	}
}
