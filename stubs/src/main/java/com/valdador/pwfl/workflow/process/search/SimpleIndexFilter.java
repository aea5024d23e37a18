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

    @com.fasterxml.jackson.annotation.JsonCreator
    public SimpleIndexFilter(@com.fasterxml.jackson.annotation.JsonProperty("index") String index,
            @com.fasterxml.jackson.annotation.JsonProperty("value") Object value,
            @com.fasterxml.jackson.annotation.JsonProperty("operator") FilterOperator operator) {
        this.index = index;
        this.value = value;
        this.operator = operator != null ? operator : FilterOperator.EQ;
    }

    public String getIndex() {
        return index;
    }

    /** Whether a stored value (a document's index value) meets the condition, compared as text. */
    public boolean matches(Object stored) {
        String text = TypeConverter.toText(stored instanceof java.util.Date
                ? org.joda.time.LocalDate.fromDateFields((java.util.Date) stored) : stored);
        text = text == null ? "" : text;
        switch (operator) {
            case ISNULL:
                return text.isEmpty();
            case NOTNULL:
                return !text.isEmpty();
            case NOTEQ:
                return !text.equals(text());
            default:
                return text.equals(text());
        }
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
