/* Stand-in for the workflow platform (see README): the metadata of an ExtJS data store: sort, fields, id property;
 * the rows are under "records" and their count under "total". */
package com.talrarex.util.json.extjs.objects;

public class MetaData {

    private final SortInfo sortInfo;
    private final Field[] fields;
    private final String idProperty;
    private final String root = "records";
    private final String totalProperty = "total";

    public MetaData(SortInfo sortInfo, Field[] fields, String idProperty) {
        this.sortInfo = sortInfo;
        this.fields = fields;
        this.idProperty = idProperty;
    }
}
