/* Stand-in for the workflow platform (see README): the types of variables and component parameters. */
package com.valdador.pwfl.core.type;

import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public final class Types {

    public static final Type<String> STRING = new Type<String>("string", String.class, null);
    public static final Type<Long> INTEGER = new Type<Long>("integer", Long.class, null);
    public static final Type<Double> FLOAT = new Type<Double>("float", Double.class, null);
    public static final Type<Boolean> BOOLEAN = new Type<Boolean>("boolean", Boolean.class, null);
    public static final Type<LocalDate> DATE = new Type<LocalDate>("date", LocalDate.class, null);
    public static final Type<LocalDateTime> DATETIME = new Type<LocalDateTime>("datetime", LocalDateTime.class, null);
    public static final Type<Variable> VARIABLE = new Type<Variable>("variable", Variable.class, null);
    public static final Type<FunctionCall> FUNCTION = new Type<FunctionCall>("function", FunctionCall.class, null);
    public static final Type<String[]> STRING_ARRAY = new Type<String[]>("string[]", String[].class, STRING);
    public static final Type<Long[]> INTEGER_ARRAY = new Type<Long[]>("integer[]", Long[].class, INTEGER);
    public static final Type<Double[]> FLOAT_ARRAY = new Type<Double[]>("float[]", Double[].class, FLOAT);
    public static final Type<Boolean[]> BOOLEAN_ARRAY = new Type<Boolean[]>("boolean[]", Boolean[].class, BOOLEAN);
    public static final Type<LocalDate[]> DATE_ARRAY = new Type<LocalDate[]>("date[]", LocalDate[].class, DATE);
    public static final Type<Variable[]> VARIABLE_ARRAY = new Type<Variable[]>("variable[]", Variable[].class, VARIABLE);

    private static final List<Type<?>> ALL = Arrays.<Type<?>>asList(STRING, INTEGER, FLOAT, BOOLEAN, DATE, DATETIME,
            VARIABLE, FUNCTION, STRING_ARRAY, INTEGER_ARRAY, FLOAT_ARRAY, BOOLEAN_ARRAY, DATE_ARRAY, VARIABLE_ARRAY);

    /** The type with that name ("string", "integer[]" ...), case ignored. */
    public static Type<?> byName(String name) {
        for (Type<?> type : ALL) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown type " + name);
    }

    /** The type of values of a Java class (a primitive as its wrapper); null when none fits. */
    public static Type<?> of(Class<?> javaType) {
        Class<?> boxed = javaType == boolean.class ? Boolean.class : javaType == long.class || javaType == int.class
                || javaType == Integer.class ? Long.class : javaType == double.class ? Double.class : javaType;
        for (Type<?> type : ALL) {
            if (type.getJavaType() == boxed) {
                return type;
            }
        }
        return null;
    }

    /** The array type whose elements have the given type, or null. */
    public static Type<?> arrayOf(Type<?> element) {
        for (Type<?> type : ALL) {
            if (type.isArray() && type.getBasicType() == element) {
                return type;
            }
        }
        return null;
    }

    private Types() {
    }
}
