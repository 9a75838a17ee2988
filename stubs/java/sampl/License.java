package sampl;

/**
 * Stand-in for the maker's licence check, which cannot be had here. It refuses every use: it has
 * always expired and grants no bits. No licence file or key is read or made.
 */
public final class License {
	public License(String dir, Environment env) {}

	public boolean hasExpired() {
		return true;
	}

	public int getLBits() {
		return 0;
	}
}
