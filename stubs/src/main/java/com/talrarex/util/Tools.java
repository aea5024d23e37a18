/* Stand-in for the workflow platform (see README): small text helpers. */
package com.talrarex.util;

public class Tools {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
