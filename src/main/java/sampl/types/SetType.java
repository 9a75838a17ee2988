/*
 * Set types with the same dimension are equal and hash alike, and every set type has the same
 * descriptor, java.util.Set.
 */
package sampl.types;

public final class SetType extends Type {
	private final int dimension;

	public SetType(int dimension) {
		super("set", "Ljava/util/Set;");
		this.dimension = dimension;
	}

	public int getDimension() { return dimension; }

	@Override
	public boolean equals(Object o) {
		return o instanceof SetType && ((SetType) o).dimension == dimension;
	}

	@Override
	public int hashCode() { return dimension; }
}
