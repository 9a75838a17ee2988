/*
 * Solution statuses; map caches values(), so map[i] is the status with ordinal i.
 */
package sampl.lang;

public enum SStatus {
    NONE, BAS, SUP, LOW, UPP, EQU, BTW;

    public static final SStatus[] map = values();
}
