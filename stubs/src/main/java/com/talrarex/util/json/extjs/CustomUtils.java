/* Stand-in for the workflow platform (see README): conversions for the ExtJS forms. */
package com.talrarex.util.json.extjs;

public class CustomUtils {

    /** A form date (yyyy-MM-dd, optionally followed by a time, or dd.MM.yyyy) in the system format yyyy-MM-dd. */
    public String convertDateToSystem(String date) {
        if (date == null) {
            return null;
        }
        String text = date.trim();
        if (text.matches("\\d{2}\\.\\d{2}\\.\\d{4}.*")) {
            return text.substring(6, 10) + "-" + text.substring(3, 5) + "-" + text.substring(0, 2);
        }
        return text.length() > 10 && text.matches("\\d{4}-\\d{2}-\\d{2}.*") ? text.substring(0, 10) : text;
    }
}
