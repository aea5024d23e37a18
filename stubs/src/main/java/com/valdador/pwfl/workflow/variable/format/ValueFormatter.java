/* Stand-in for the workflow platform (see README): a variable value as text for display: dates as
 * yyyy-MM-dd (with HH:mm for date-times), arrays ";"-joined, anything else as the type converter writes it. */
package com.valdador.pwfl.workflow.variable.format;

import com.valdador.pwfl.core.type.TypeConverter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.enhydra.shark.xpdl.elements.DataField;

public class ValueFormatter {

    public static String getFormattedValue(Object value, DataField field) {
        if (value instanceof Date) {
            boolean dateTime = field != null && field.getDataType().getDataTypes().getBasicType() != null
                    && "DATETIME".equalsIgnoreCase(field.getDataType().getDataTypes().getBasicType().getType());
            return new SimpleDateFormat(dateTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").format((Date) value);
        }
        return TypeConverter.toText(value);
    }
}
