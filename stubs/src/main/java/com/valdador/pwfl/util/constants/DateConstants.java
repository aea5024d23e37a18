/* Stand-in for the workflow platform (see README): the platform's date formats. */
package com.valdador.pwfl.util.constants;

public final class DateConstants {

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_TIME_SHORT_FORMAT = "yyyy-MM-dd HH:mm";
    public static final String TIME_FORMAT = "HH:mm";
    public static final String YEAR_MONTH_FORMAT = "yyyy-MM";

    private DateConstants() {
    }
}
