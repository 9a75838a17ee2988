/*
 * Status values; map holds values() once, indexed by ordinal.
 */
package sampl.lang;

public enum AStatus {
    IN, DROP, PRE, FIX, SUB, UNUSED;

    public static final AStatus[] map = values();
}
