/*
 * Holds static helpers only; the private constructor prevents instances.
 */
package com.mivorio.dev230101.app279723;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equality: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
