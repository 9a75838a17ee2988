/*
 * Builds the table description that native table handlers read and fill, and carries the Java
 * callbacks they call back into. The constructor sets the table name, its strings, column names, a
 * missing-value sentinel and an allocator that keeps each Memory block listed for the life of this
 * object, then prepares the columns for one direction. For reading it installs addRows, which
 * turns handler rows into map entries, and colAlloc, which gives the handler column buffers. For
 * writing it copies the table's data into column buffers up front.
 */
package sampl.lang.asl;

import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.Structure;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import sampl.SAMPLException;
import sampl.Tuple;
import sampl.lang.Column;
import sampl.lang.SAMPL;
import sampl.lang.Table;
import sampl.lang.TableMap;

/** Table information to be passed to table handlers. */
@Structure.FieldOrder({"addRows", "tname", "strings", "colnames", "dbcols", "missing", "errmsg",
	"vinfo", "tmi", "nstrings", "arity", "ncols", "flags", "nrows", "private_", "lookup",
	"adjustMaxrows", "colAlloc", "maxrows"})
public final class TableInfo extends Structure {

	private interface AddRows extends Callback {

		int invoke(TableInfo TI, DBCol dbcols, NativeLong nrows);
	}

	private interface ColAlloc extends Callback {

		Pointer invoke(TableInfo TI, int c, int sval);
	}

	private interface Lookup extends Callback {

		int invoke(DoubleByReference dval, PointerByReference sval, TableInfo TI);
	}

	private interface AdjustMaxrows extends Callback {

		NativeLong invoke(TableInfo TI, NativeLong nrows);
	}

	// Bit values stored in flags; read mode sets IN and write mode sets OUT.
	static int IN = 1;
	static int OUT = 2;
	static int INSET = 4;

	public AddRows addRows;
	public String tname;
	public Pointer strings;
	public Pointer colnames;
	public DBCol.ByReference dbcols;
	public Pointer missing;
	public String errmsg;
	public Pointer vinfo;
	public TMInfo tmi;
	public int nstrings;
	public int arity;
	public int ncols;
	public int flags;
	public NativeLong nrows;
	public Pointer private_;
	public Lookup lookup;
	public AdjustMaxrows adjustMaxrows;
	public ColAlloc colAlloc;
	public NativeLong maxrows;

	public TableInfo() {}

	static private int DOUBLE_SIZE = Native.getNativeSize(Double.class);

	// A string wins when the column has string pointers and this row's pointer is neither null nor
	// the missing sentinel; otherwise the row's double is returned. Row 3 reads offset
	// 3*POINTER_SIZE or 3*DOUBLE_SIZE.
	private Object getValue(DBCol col, int rowIndex) {
		if (col.sval != null) {
			Pointer ptr = col.sval.getPointer(Native.POINTER_SIZE * rowIndex);
			if (ptr != null && !missing.equals(ptr)) {
				return ptr.getString(0L);
			}
		}
		return col.dval.getDouble(DOUBLE_SIZE * rowIndex);
	}

	// Doubles go straight into native memory, sized for numRows on first use; any other value is
	// cast to String and kept in the Java array sval until initializeForWrite converts it.
	private void setValue(DBCol.ByReference[] cols, String[][] sval, int row, int col, Object value, int numRows) {
		if (value instanceof Double) {
			Pointer dval = cols[col].dval;
			if (dval == null) {
				cols[col].dval = dval = new Memory(DOUBLE_SIZE * numRows);
			}
			dval.setDouble(DOUBLE_SIZE * row, (Double) value);
		} else {
			if (sval[col] == null) {
				sval[col] = new String[numRows];
			}
			sval[col][row] = (String) value;
		}
	}

	private void initializeForRead(final Table table, DBCol.ByReference[] cols) throws SAMPLException {
		flags = IN;
		for (int i = 0; i < cols.length; i++) {
			// Each column starts with room for one value, so both pointers are non-null until
			// colAlloc replaces them.
			cols[i].dval = new Memory(DOUBLE_SIZE);
			cols[i].sval = new Memory(Native.POINTER_SIZE);
		}
		final TableMap map = table.map();
		final SAMPL env = map.sampl();
		final Set<?> inSet = table.getInSet();
		final Object[] values = new Object[ncols];
		addRows = new AddRows() {

			@Override
			public int invoke(TableInfo TI, DBCol cols, NativeLong nrows) {
				try {
					// Key columns come first, then data columns. With arity 1 the key is the
					// single value itself; otherwise the values are wrapped in a Tuple, e.g. an
					// arity 2 row ("a", 3.0) gives Tuple(a, 3.0).
					int numKeyCols = TI.arity;
					int numDataCols = TI.ncols;
					int numRows = nrows.intValue();
					int numCols = numKeyCols + numDataCols;
					DBCol[] colArray = cols.toArray(numCols);
					Object[] items = null;
					for (int i = 0; i < numRows; i++) {
						if (numKeyCols != 1) {
							items = new Object[numKeyCols];
						}
						Object value = null;
						int j;
						for (j = 0; j < numKeyCols; j++) {
							value = getValue(colArray[j], i);
							if (items != null) {
								items[j] = value;
							}
						}
						Object key = items != null ? new Tuple(items) : value;
						// When the table has an in-set, rows whose key is outside it are skipped.
						if (inSet == null || inSet.contains(key)) {
							int k = 0;
							for (; j < numCols; j++, k++) {
								values[k] = getValue(colArray[j], i);
							}
							map.addRow(env, key, values);
						}
					}
					// 0 reports success; on any exception the message goes to errmsg and 1 is
					// returned.
					return 0;
				} catch (Exception e) {
					TI.errmsg = e.getMessage();
					return 1;
				}
			}
		};
		lookup = new Lookup() {

			@Override
			public int invoke(DoubleByReference dval, PointerByReference sval, TableInfo TI) {
				// not implemented
				return -1;
			}
		};
		// Leaves the row limit unchanged by returning the current maxrows.
		adjustMaxrows = new AdjustMaxrows() {

			@Override
			public NativeLong invoke(TableInfo TI, NativeLong nrows) {
				return TI.maxrows;
			}
		};
		colAlloc = new ColAlloc() {

			@Override
			public Pointer invoke(TableInfo TI, int ncol, int sval) {
				DBCol.ByReference[] cols = TI.dbcols.toArray(TI.arity + TI.ncols);
				// Room for maxrows rows (one at least), from tmi so it lives as long as this
				// TableInfo; written back so the handler's TI->cols holds it too.
				long size = Math.max(1, TI.maxrows.longValue()) * (sval != 0 ? Native.POINTER_SIZE : DOUBLE_SIZE);
				// E.g. maxrows 10 for a string column requests 10*POINTER_SIZE bytes; maxrows 0
				// still gets one slot.
				Pointer mem = tmi.invoke(size);
				if (sval != 0)
					cols[ncol].sval = mem;
				else
					cols[ncol].dval = mem;
				cols[ncol].write();
				return mem;
			}
		};
	}

	private void initializeForWrite(Table table, DBCol.ByReference[] cols) {
		flags = OUT;
		List<Object> data = new ArrayList<Object>();
		TableMap map = table.map();
		map.collectData(map.sampl(), data);
		// collectData yields, per row, the key followed by ncols values, so ncols 2 and 9 items
		// give 3 rows, with row 1 starting at index 3.
		int numRows = data.size() / (ncols + 1);
		maxrows = nrows = new NativeLong(numRows);
		String[][] sval = new String[cols.length][];
		boolean isTuple = arity != 1;
		for (int i = 0; i < numRows; i++) {
			int start = i * (ncols + 1);
			Object key = data.get(start);
			// Tuple keys are spread over the first arity columns; a plain key fills column 0.
			if (isTuple) {
				Tuple tuple = (Tuple) key;
				for (int j = 0; j < arity; j++) {
					setValue(cols, sval, i, j, tuple.get(j), numRows);
				}
			} else {
				setValue(cols, sval, i, 0, key, numRows);
			}
			start++;
			for (int j = 0; j < ncols; j++) {
				setValue(cols, sval, i, arity + j, data.get(start + j), numRows);
			}
		}
		// String columns become native string arrays only after every row is filled.
		for (int j = 0; j < cols.length; j++) {
			if (sval[j] != null) {
				cols[j].sval = new StringArray(sval[j]);
			}
		}
	}

	public TableInfo(Table table, List<Column> dataCols, boolean read) throws SAMPLException {
		TableMap map = table.map();
		tname = map.name();
		String[] strings = table.getStrings();
		// With no strings given, the table name plus .tab is used.
		if (strings.length == 0) {
			strings = new String[] { tname + ".tab" };
		}
		// table_dir, when not empty, is prefixed only to the first string.
		Object tableDir = map.sampl().getCurrentProblem().map().getOption("table_dir");
		if (tableDir != null && !tableDir.toString().isEmpty()) {
			strings[0] = new File(tableDir.toString(), strings[0]).toString();
		}
		this.strings = new StringArray(strings);
		nstrings = strings.length;
		arity = table.getNumKeyCols();
		ncols = dataCols.size();
		int totalNumCols = arity + ncols;
		// Key names fill the first arity slots and the data column names follow.
		String[] colnames = Arrays.copyOf(table.getKeyColNames(), totalNumCols);
		for (int i = 0; i < ncols; i++) {
			colnames[arity + i] = dataCols.get(i).getName();
		}
		this.colnames = new StringArray(colnames);
		// A one-byte block whose address marks a missing string; getValue compares pointers
		// against it, not contents.
		missing = new Memory(1);
		// Keeps every block the allocator hands out reachable, so JNA does not free it while this
		// TableInfo exists.
		final List<Memory> memory = new ArrayList<Memory>();
		tmi = new TMInfo() {
			@Override
			public Pointer invoke(long size) {
				Memory mem = new Memory(size);
				memory.add(mem);
				return mem;
			}
		};
		dbcols = new DBCol.ByReference();
		// toArray lays the columns out contiguously, starting with dbcols, so the handler sees one
		// array of arity plus ncols entries.
		DBCol.ByReference[] cols = dbcols.toArray(totalNumCols);
		if (read) {
			initializeForRead(table, cols);
		} else {
			initializeForWrite(table, cols);
		}
	}
}
