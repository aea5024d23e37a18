/* Stand-in for the workflow platform (see README): a date marker in a condition's text: <CURRENT_DATE> (today)
 * or <CURRENT_DATE+N> / <CURRENT_DATE-N> (N days from today), shown as yyyy-MM-dd. */
package com.talrarex.util;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateMarker {

    private static final Pattern MARKER = Pattern.compile("<CURRENT_DATE(?:([+-])(\\d+))?>");

    private final String originalValue;
    private final String formatedValue;

    private DateMarker(String originalValue, String formatedValue) {
        this.originalValue = originalValue;
        this.formatedValue = formatedValue;
    }

    /** The first marker in the text, or null. */
    public static DateMarker getDateMarkers(String text) {
        Matcher marker = text == null ? null : MARKER.matcher(text);
        if (marker == null || !marker.find()) {
            return null;
        }
        long days = marker.group(2) == null ? 0 : Long.parseLong(marker.group(2)) * ("-".equals(marker.group(1)) ? -1 : 1);
        return new DateMarker(marker.group(), LocalDate.now().plusDays(days).toString());
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public String getFormatedValue() {
        return formatedValue;
    }
}
