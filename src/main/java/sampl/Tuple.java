package sampl;

import java.util.Arrays;

/** A key of several items; equal and hashed by its items. */
public final class Tuple {
	private final Object[] items;

	/** Copies items: callers such as SAMPL.cross reuse one array for many tuples. */
	public Tuple(Object[] items) {
		this.items = items.clone();
	}

	public int size() { return items.length; }

	public Object get(int index) { return items[index]; }

	/** Copies the items into dest from offset on. */
	public void insert(Object[] dest, int offset) {
		System.arraycopy(items, 0, dest, offset, items.length);
	}

	@Override
	public Tuple clone() {
		return new Tuple(items);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tuple && Arrays.equals(items, ((Tuple) o).items);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(items);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < items.length; i++) {
			if (i != 0)
				sb.append(',');
			Object item = items[i];
			sb.append(item instanceof Double ? Util.format((Double) item) : String.valueOf(item));
		}
		return sb.append(')').toString();
	}
}
