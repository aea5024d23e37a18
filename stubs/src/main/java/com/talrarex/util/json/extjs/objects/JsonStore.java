/* Stand-in for the workflow platform (see README): the rows of an ExtJS store, their total and the store's metadata. */
package com.talrarex.util.json.extjs.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonStore {

    private List<Map<String, String>> records = new ArrayList<Map<String, String>>();
    private Integer total;
    private Boolean success;
    private MetaData metaData;

    public List<Map<String, String>> getRecords() {
        return records;
    }

    public void setRecords(List<Map<String, String>> records) {
        this.records = records;
    }

    /** The total, the number of rows when not set. */
    public int getTotal() {
        return total != null ? total : records.size();
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /** Whether the request succeeded (null: not told). */
    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The store's metadata (sort, fields, id property; null: not told). */
    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }
}
