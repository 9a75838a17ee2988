/*
 * JNA mapping of one table column as two native pointers, a double array and an array of string
 * pointers; the toArray overrides only narrow the returned array type.
 */
package sampl.lang.asl;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** The TI->dbcols structure passed to the table handler routines. */
@Structure.FieldOrder({"dval", "sval"})
public class DBCol extends Structure {

	@SuppressWarnings("unused")
	public static class ByReference extends DBCol implements Structure.ByReference {

		@Override
		public ByReference[] toArray(int size) {
			return (ByReference[]) super.toArray(size);
		}
	}

	public Pointer dval;

	public Pointer sval;

	@Override
	public DBCol[] toArray(int size) {
		return (DBCol[]) super.toArray(size);
	}
}
