/* Stand-in for the workflow platform (see README): whether the Easter-based holidays count as free days (system parameter EasterBasedHolidays). */
package com.valdador.pwfl.administration.configuration;

public class CustomHolidaysHelper {

    public static boolean areEasterBasedHolidaysSetStatic() {
        return SystemProperties.getBoolean(DefinedSystemParameter.EASTER_BASED_HOLIDAYS);
    }
}
