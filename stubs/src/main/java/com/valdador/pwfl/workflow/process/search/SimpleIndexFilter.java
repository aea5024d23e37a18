/* Stand-in for the workflow platform (see README): compares one process variable with a value. */
package com.valdador.pwfl.workflow.process.search;

import com.valdador.pwfl.core.type.TypeConverter;
import com.valdador.pwfl.search.FilterOperator;

import java.util.List;

public class SimpleIndexFilter implements IndexFilter {

    private final String index;
    private final Object value;
    private final FilterOperator operator;

    public SimpleIndexFilter(String index, Object value) {
        this(index, value, FilterOperator.EQ);
    }

    public SimpleIndexFilter(String index, Object value, FilterOperator operator) {
        this.index = index;
        this.value = value;
        this.operator = operator;
    }

    /** The index "processId" is the process's id; any other index is the process variable of that id. */
    @Override
    public String toSql(List<Object> values) {
        String stored = "p.id";
        if (!"processId".equals(index)) {
            stored = "(SELECT d.value FROM processdata d WHERE d.processid = p.id AND d.variableid = ?)";
            values.add(index);
        }
        switch (operator) {
            case ISNULL:
                return "COALESCE(" + stored + ", '') = ''";
            case NOTNULL:
                return "COALESCE(" + stored + ", '') <> ''";
            case NOTEQ:
                values.add(text());
                return "COALESCE(" + stored + ", '') <> ?";
            default:
                values.add(text());
                return "COALESCE(" + stored + ", '') = ?";
        }
    }

    private String text() {
        Object v = value instanceof java.util.Date ? org.joda.time.LocalDate.fromDateFields((java.util.Date) value) : value;
        String text = TypeConverter.toText(v);
        return text == null ? "" : text;
    }
}
