/*
 * Computes the per-group aggregates that groupBy applies to one column's values, with one static
 * method for each kind of aggregate. Each method takes the values of a single column within one
 * group and picks its arithmetic from the runtime type of an element. Long values are summed as
 * BigInteger, Double values as BigDecimal, and LocalDate values are compared and returned as
 * yyyy-MM-dd text. An empty list gives null from every method except concat, which gives an empty
 * string.
 */
package com.valdador.cuf.common.general.functions;

import com.google.common.math.BigIntegerMath;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AggregateFunctionsUtil {

    /**
     * Renders the dates chosen by min and max as year-month-day text.
     */
    private static final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Every element is cast to String, so a non-String value throws ClassCastException; the
     * separator goes only between elements, so a and b joined with a comma give a,b.
     */
    static String concat(List<Object> valuesToAggregate, String concatSeparator) {
        return valuesToAggregate.isEmpty() ? "" :
                valuesToAggregate.stream()
                        .map(object -> (String) object)
                        .collect(Collectors.joining(concatSeparator));
    }

    /**
     * The type is read from the first element alone: a null first element yields null, and a first
     * element that is neither Long nor Double yields the Integer 0.
     */
    static Object sum(List<Object> valuesToAggregate) {
        if (valuesToAggregate.isEmpty()) {
            return null;
        }

        Object obj = valuesToAggregate.get(0);

        if (obj == null) {
            return null;
        }

        // Summing in BigInteger keeps a total beyond Long range exact, and the result is a
        // BigInteger rather than a Long.
        if (obj instanceof Long) {

            return valuesToAggregate.stream()
                    .map(number -> BigInteger.valueOf((Long) number))
                    .reduce(BigInteger.ZERO, BigInteger::add);

        } else if (obj instanceof Double) {

            // BigDecimal.valueOf works from the double's decimal string, so 0.1 + 0.2 sums to
            // exactly 0.3, and stripTrailingZeros turns 1.5 + 2.5 = 4.0 into 4.
            return valuesToAggregate.stream()
                    .map(number -> BigDecimal.valueOf((Double) number))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).stripTrailingZeros();
        }

        return 0;
    }

    static Object min(List<Object> valuesToAggregate) {
        if (valuesToAggregate.isEmpty()) {
            return null;
        }

        // Unlike sum, the type comes from the first non-null element and nulls are filtered out
        // before comparing, so the getAsLong, getAsDouble and get calls below each have a value to
        // return.
        Optional<Object> optionalObj = valuesToAggregate.stream().filter(Objects::nonNull).findFirst();
        if (!optionalObj.isPresent()) {
            return null;
        }

        if (optionalObj.get() instanceof Long) {

            return valuesToAggregate.stream()
                    .filter(Objects::nonNull)
                    .mapToLong(number -> (Long) number)
                    .min().getAsLong();

        } else if (optionalObj.get() instanceof Double) {

            return valuesToAggregate.stream()
                    .filter(Objects::nonNull)
                    .mapToDouble(number -> (Double) number)
                    .min().getAsDouble();
        } else if (optionalObj.get() instanceof LocalDate) {

            // The earliest date comes back as formatted text, not as a LocalDate.
            return valuesToAggregate.stream()
                    .filter(Objects::nonNull)
                    .map(date -> (LocalDate) date)
                    .min(LocalDate::compareTo)
                    .map(date -> date.toString(formatter))
                    .get();
        }
        // Any other element type, such as String, gives null.
        return null;
    }

    static Object max(List<Object> valuesToAggregate) {
        if (valuesToAggregate.isEmpty()) {
            return null;
        }

        // Works like min: the first non-null element picks the type, nulls are skipped, and the
        // latest date is returned as formatted text.
        Optional<Object> optionalObj = valuesToAggregate.stream().filter(Objects::nonNull).findFirst();
        if (!optionalObj.isPresent()) {
            return null;
        }

        if (optionalObj.get() instanceof Long) {

            return valuesToAggregate.stream()
                    .filter(Objects::nonNull)
                    .mapToLong(number -> (Long) number)
                    .max().getAsLong();

        } else if (optionalObj.get() instanceof Double) {

            return valuesToAggregate.stream()
                    .filter(Objects::nonNull)
                    .mapToDouble(number -> (Double) number)
                    .max().getAsDouble();

        } else if (optionalObj.get() instanceof LocalDate) {

            return valuesToAggregate.stream()
                    .filter(Objects::nonNull)
                    .map(date -> (LocalDate) date)
                    .max(LocalDate::compareTo)
                    .map(date -> date.toString(formatter))
                    .get();
        }
        return null;
    }

    /**
     * decimalPlaces goes through Integer.parseInt only on the Double path, so a non-numeric value
     * fails only for Double columns.
     */
    static Object avg(List<Object> valuesToAggregate, String decimalPlaces) {
        if (valuesToAggregate.isEmpty()) {
            return null;
        }

        Optional<Object> optionalObj = valuesToAggregate.stream().filter(Objects::nonNull).findFirst();
        if (!optionalObj.isPresent()) {
            return null;
        }

        if (optionalObj.get() instanceof Long) {

            BigInteger sum = valuesToAggregate.stream()
                    .filter(Objects::nonNull)
                    .map(number -> BigInteger.valueOf((Long) number))
                    .reduce(BigInteger.ZERO, BigInteger::add);

            // Long averages round half up to a whole BigInteger: 1 and 2 sum to 3, and 3 / 2 = 1.5
            // becomes 2.
            return BigIntegerMath.divide(sum, BigInteger.valueOf(valuesToAggregate.size()), RoundingMode.HALF_UP);

        } else if (optionalObj.get() instanceof Double) {

            BigDecimal sum = valuesToAggregate.stream()
                    .filter(Objects::nonNull)
                    .map(number -> BigDecimal.valueOf((Double) number))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // Double averages keep decimalPlaces digits, rounding half up: 1.0, 2.0 and 2.0 with
            // "2" give 5.0 / 3 = 1.67.
            return sum.divide(BigDecimal.valueOf(valuesToAggregate.size()), Integer.parseInt(decimalPlaces),
                    RoundingMode.HALF_UP);
        }
        // Other types, LocalDate included, give null.
        return null;
    }

    static Long count(List<Object> valuesToAggregate) {
        if (valuesToAggregate.isEmpty()) {
            return null;
        }

        Optional<Object> optionalObj = valuesToAggregate.stream().filter(Objects::nonNull).findFirst();
        // Date columns, and columns with no non-null value, give null instead of a count;
        // otherwise the result is the number of entries in the group.
        if (!optionalObj.isPresent() || optionalObj.get() instanceof LocalDate) {
            return null;
        }

        return valuesToAggregate.stream()
                .count();
    }
}
