/* Stand-in for the workflow platform (see README): names in the engine's tables. */
package com.valdador.pwfl.util;

public class SharkUtils {

    /** The key column of usertable that the organisational structure refers to. */
    public static String getSharkIdColumn() {
        return "objectid";
    }
}
