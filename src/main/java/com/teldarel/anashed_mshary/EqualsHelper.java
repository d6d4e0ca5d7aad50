/*
 * A null-safe equality test that relies on the first argument's equals method.
 */
package com.teldarel.anashed_mshary;

public final class EqualsHelper {
    private EqualsHelper() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
