package sampl;

import java.math.BigDecimal;
import java.math.MathContext;

public final class Util {
	public static final String NEWLINE = System.lineSeparator();

	private Util() {}

	/**
	 * Prints a number without floating point noise: integral values without ".0", others with at
	 * most 15 significant digits and no trailing zeros (0.1 + 0.2 gives "0.3", 1e20 "1e+20").
	 */
	public static String format(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		if (d == Math.rint(d) && Math.abs(d) < 1e15)
			return Long.toString((long) d);
		BigDecimal r = new BigDecimal(d).round(new MathContext(15)).stripTrailingZeros();
		// A whole number after rounding, such as 110 from 110.00000000000001, prints plainly.
		return (r.scale() < 0 && Math.abs(d) < 1e15 ? r.toPlainString() : r.toString())
			.replace('E', 'e');
	}

	public static String toSystemNewlines(String s) {
		return s.replaceAll("\r?\n", NEWLINE);
	}

	public static String quote(String s) {
		return "'" + s + "'";
	}

	/** The quotient truncated toward zero. */
	public static double intdiv(double a, double b) {
		double q = a / b;
		return q < 0 ? Math.ceil(q) : Math.floor(q);
	}
}
