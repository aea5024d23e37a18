/* Stand-in for the workflow platform (see README): the sort an ExtJS store reports (field and direction). */
package com.talrarex.util.json.extjs.objects;

public class SortInfo {

    private final String field;
    private final String direction;

    public SortInfo(String field, String direction) {
        this.field = field;
        this.direction = direction;
    }
}
