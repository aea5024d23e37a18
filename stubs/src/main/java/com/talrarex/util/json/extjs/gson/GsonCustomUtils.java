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

    /**
     * The rows an ExtJS store sent (an array of objects, or an object holding it under "records"
     * or "data"), each as field to value text (null for a JSON null); none for a blank text.
     */
    public java.util.List<Map<String, String>> getMapDataForExtJsonStore(String json) {
        java.util.List<Map<String, String>> rows = new java.util.ArrayList<Map<String, String>>();
        if (json == null || json.trim().isEmpty()) {
            return rows;
        }
        com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseString(json);
        com.google.gson.JsonArray records = parsed.isJsonArray() ? parsed.getAsJsonArray()
                : parsed.getAsJsonObject().has("records") ? parsed.getAsJsonObject().getAsJsonArray("records")
                        : parsed.getAsJsonObject().getAsJsonArray("data");
        for (com.google.gson.JsonElement record : records) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (Map.Entry<String, com.google.gson.JsonElement> field : ((com.google.gson.JsonObject) record).entrySet()) {
                row.put(field.getKey(), field.getValue().isJsonNull() ? null : field.getValue().getAsString());
            }
            rows.add(row);
        }
        return rows;
    }
}
