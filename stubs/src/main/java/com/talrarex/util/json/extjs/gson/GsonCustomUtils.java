/* Stand-in for the workflow platform (see README): JSON for the ExtJS forms. */
package com.talrarex.util.json.extjs.gson;

import com.talrarex.util.json.extjs.objects.JsonStore;

import java.util.LinkedHashMap;
import java.util.Map;

public class GsonCustomUtils {

    /** A store's rows for an ExtJS JSON store: {"success": s (when told), "metaData": m (when told), "total": n, "records": [...]}. */
    public String getJsonForExtJsonStore(JsonStore store) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        if (store.getSuccess() != null) {
            json.put("success", store.getSuccess());
        }
        if (store.getMetaData() != null) {
            json.put("metaData", store.getMetaData());
        }
        json.put("total", store.getTotal());
        json.put("records", store.getRecords());
        return GsonFactory.getGson().toJson(json);
    }
}
