/*
 * Provides string helpers annotated with @Function: text edits, searches, regex tests, joins,
 * number formatting and placeholder filling. Almost every method first passes text arguments
 * through the private string helper, so null becomes an empty string before the JDK String, regex,
 * Spring StringUtils or DecimalFormat call that does the work. All join variants funnel into the
 * three-argument join. Both format overloads build their formatter through getDecimalFormat and
 * then set half-up rounding.
 */
package com.valdador.pwfl.core.function.impl;

import com.google.common.collect.Lists;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

@Functions
@FunctionsScript("/functions/string.js")
public class StringFunctions {

    @Function
    public String concat(String[] strings) {
        // An empty separator glues the kept tokens directly, so {"a", null, "b"} gives "ab".
        return join(strings, "");
    }

    @Function
    public String join(String[] strings) {
        return join(strings, " ");
    }

    /**
     * Joins strings together, skipping out null or empty strings.
     * Returns empty string if all strings are empty or null.
     *
     * @param strings array of strings to join
     * @param separator separator to use
     * @return joined strings without null or empty strings
     */
    @Function
    public String join(String[] strings, String separator) {
        // Null and empty entries are dropped before joining so no doubled separators appear: {"a",
        // "", "b"} with "-" gives "a-b", and an all-empty array gives "". The array itself must
        // not be null, because the for-each loop dereferences it.
        List<String> tokens = Lists.newArrayList();
        for (String string : strings) {
            if (string != null && !string.isEmpty()) {
                tokens.add(string);
            }
        }
        return StringUtils.collectionToDelimitedString(tokens, separator);
    }

    @Function
    public String capitalize(String text) {
        return StringUtils.capitalize(string(text));
    }

    @Function
    public String lowerCase(String text) {
        return string(text).toLowerCase();
    }

    @Function
    public String upperCase(String text) {
        return string(text).toUpperCase();
    }

    @Function
    public String substring(String text, int start) {
        // A start beyond the text length throws StringIndexOutOfBoundsException; null text becomes
        // "", so only start 0 succeeds on it.
        return string(text).substring(start);
    }

    @Function
    public String substring(String text, int start, int length) {
        String t = string(text);
        // Only the end is clamped to the text length, so ("hello", 3, 10) gives "lo"; an
        // out-of-range start still throws.
        return t.substring(start, Math.min(start + length, t.length()));
    }

    @Function
    public String substringLast(String s, int nChars) {
        String t = string(s);
        // Text shorter than nChars is returned whole: ("abc", 5) gives "abc", while ("hello", 2)
        // gives "lo".
        return t.length() >= nChars ? t.substring(t.length() - nChars) : t;
    }

    @Function
    public boolean matchesRegexp(String text, String regexp) {
        // Pattern.matches requires the whole text to match. A null regexp becomes "", which
        // matches only empty text.
        return Pattern.matches(string(regexp), string(text));
    }

    @Function
    public String replace(String text, String pattern, String replacement) {
        // A null or empty pattern returns the text as given, even when it is null. This also
        // avoids String.replace with "", which would insert the replacement between every
        // character.
        if (pattern == null || pattern.isEmpty()) {
            return text;
        }
        return string(text).replace(string(pattern), string(replacement));
    }

    @Function
    public String replaceRegexp(String text, String regex, String replacement) {
        if (regex == null || regex.isEmpty()) {
            return text;
        }
        Matcher matcher = Pattern.compile(string(regex)).matcher(string(text));
        // quoteReplacement makes $ and \ in the replacement literal, so group references such as
        // $1 are not expanded.
        return matcher.replaceAll(Matcher.quoteReplacement(string(replacement)));
    }

    @Function
    public String trim(String text) {
        return string(text).trim();
    }

    @Function
    public String emptyString() {
        return "";
    }

    @Function
    public String format(double value, long decimalLen, String decimalSeparator, String thousandSeparator) {
        DecimalFormat df = getDecimalFormat(decimalLen, decimalSeparator, thousandSeparator);
        // HALF_UP makes 2.5 with zero decimals format as "3" instead of DecimalFormat's default
        // half-even "2".
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    @Function
    public String format(long value, long decimalLen, String decimalSeparator, String thousandSeparator) {
        DecimalFormat df = getDecimalFormat(decimalLen, decimalSeparator, thousandSeparator);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    @Function
    public String formatText(String schema, String[] parameters) {
        return formatText(schema, parameters, "#");
    }

    @Function
    public String formatText(String schema, String[] parameters, String customRegex) {

        // Each character of each parameter consumes the next match of customRegex in order: schema
        // "##-##" with {"12", "34"} gives "12-34". Leftover placeholders stay in the schema, and
        // surplus characters have nothing to replace.
        for (String parameter : parameters) {
            for (char c : parameter.toCharArray()) {
                schema = schema.replaceFirst(customRegex, Matcher.quoteReplacement(String.valueOf(c)));
            }
        }
        return schema;
    }

    @Function
    public int length(String text) {
        return text == null ? 0 : text.length();
    }

    @Function
    public String[] split(String text, String regex) {
        // String.split drops trailing empty strings, and null text yields a single-element array
        // holding "".
        return string(text).split(string(regex));
    }

    @Function
    public int indexOf(String text, String searchText) {
        return string(text).indexOf(string(searchText));
    }

    @Function
    public int indexOf(String text, String searchText, int start) {
        return string(text).indexOf(string(searchText), start);
    }

    @Function
    public int lastIndexOf(String text, String searchText) {
        return string(text).lastIndexOf(string(searchText));
    }

    @Function
    public int lastIndexOf(String text, String searchText, int start) {
        return string(text).lastIndexOf(string(searchText), start);
    }

    @Function
    public String newLine() {
        // Returns a carriage return plus line feed, whatever the platform's line separator is.
        return "\r\n";
    }

    /**
     * Example: decimalLen 2 with thousandSeparator "." gives the pattern "#,##0.00" with '.' as
     * the grouping symbol. Only the first character of each separator is used. With a null or
     * empty thousandSeparator, the pattern "###0" turns grouping off. With a null or empty
     * decimalSeparator, the default-locale symbol stays.
     */
    private DecimalFormat getDecimalFormat(long decimalLen, String decimalSeparator, String thousandSeparator) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        String pattern = "#,##0";
        if (thousandSeparator == null || thousandSeparator.equals("")) {
            pattern = "###0";
        } else {
            symbols.setGroupingSeparator(thousandSeparator.charAt(0));
        }

        // A new char array is filled with '\0', and replace turns those into zeros, so decimalLen
        // 3 appends ".000"; zero or a negative value adds no fraction part.
        pattern = (decimalLen > 0) ? pattern + "." + (new String(new char[(int) decimalLen]).replace("\0", "0")) : pattern;
        if (decimalSeparator != null && !decimalSeparator.isEmpty()) {
            symbols.setDecimalSeparator(decimalSeparator.charAt(0));
        }
        return new DecimalFormat(pattern, symbols);
    }

    private String string(String text) {
        return text != null ? text : "";
    }
}
