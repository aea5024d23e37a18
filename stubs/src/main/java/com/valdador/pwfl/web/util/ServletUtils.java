/* Stand-in for the workflow platform (see README): reading request values. */
package com.valdador.pwfl.web.util;

public class ServletUtils {

    /** The number in the text, or null when it holds none. */
    public static Long readLong(String text) {
        try {
            return text == null || text.trim().isEmpty() ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
