/* Stand-in for the workflow platform (see README): the conditions a select can be restricted by. */
package com.valdador.dbexplorer.database.query;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class Conditions {

    private Conditions() {
    }

    /** Column equals value; a null value matches NULL. */
    public static Condition eq(final String column, final Object value) {
        return new Condition() {
            @Override
            public String toSql(Context context) {
                if (value == null) {
                    return context.column(column) + " IS NULL";
                }
                return context.column(column) + " = " + context.value(value, context.columnType(column));
            }
        };
    }

    public static Condition not(final Condition condition) {
        return new Condition() {
            @Override
            public String toSql(Context context) {
                return "NOT (" + condition.toSql(context) + ")";
            }
        };
    }

    public static Condition gt(String column, Object value) {
        return compare(column, ">", value);
    }

    public static Condition lt(String column, Object value) {
        return compare(column, "<", value);
    }

    public static Condition ge(String column, Object value) {
        return compare(column, ">=", value);
    }

    public static Condition le(String column, Object value) {
        return compare(column, "<=", value);
    }

    /**
     * Case-insensitive match of the column's text. A value without '%' is matched anywhere in the
     * text; a value with '%' is used as the pattern itself.
     */
    public static Condition ilike(final String column, final Object value) {
        return new Condition() {
            @Override
            public String toSql(Context context) {
                String text = String.valueOf(value);
                String pattern = text.contains("%") ? text : "%" + text + "%";
                return "LOWER(CAST(" + context.column(column) + " AS VARCHAR(4000))) LIKE "
                        + context.value(pattern.toLowerCase(), Types.VARCHAR);
            }
        };
    }

    /** All of the conditions (null ones skipped); with none, every row matches. */
    public static Condition and(Condition... conditions) {
        return join(" AND ", "1 = 1", conditions);
    }

    /** Any of the conditions (null ones skipped); with none, no row matches. */
    public static Condition or(Condition... conditions) {
        return join(" OR ", "1 = 0", conditions);
    }

    private static Condition compare(final String column, final String operator, final Object value) {
        if (value == null) {
            throw new IllegalArgumentException("No value to compare " + column + " with");
        }
        return new Condition() {
            @Override
            public String toSql(Context context) {
                return context.column(column) + " " + operator + " " + context.value(value, context.columnType(column));
            }
        };
    }

    private static Condition join(final String operator, final String empty, Condition... conditions) {
        final List<Condition> parts = new ArrayList<Condition>();
        if (conditions != null) {
            for (Condition condition : conditions) {
                if (condition != null) {
                    parts.add(condition);
                }
            }
        }
        return new Condition() {
            @Override
            public String toSql(Context context) {
                if (parts.isEmpty()) {
                    return empty;
                }
                StringBuilder sql = new StringBuilder("(");
                for (int i = 0; i < parts.size(); i++) {
                    if (i > 0) {
                        sql.append(operator);
                    }
                    sql.append(parts.get(i).toSql(context));
                }
                return sql.append(")").toString();
            }
        };
    }
}
