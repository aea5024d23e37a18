/*
 * Test data chooser that echoes what it is given. The result size is the count of criteria plus
 * custom keys plus 100. The result has one row per entry, all criteria first and then all custom
 * keys, and each row carries the paging and order arguments of the call.
 */
package com.talrarex.servlet;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A data chooser of the older kind for the tests: one row per criterion and custom key (key, value, the call's page and order). */
public class LegacyChooser implements DataChooser {

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        // The 100 keeps the size above the row count. For example, 2 criteria and 1 custom key
        // give 103.
        return mCriteria.size() + mCustomKeys.size() + 100;
    }

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder,
            Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // Each map is copied into a TreeMap so its rows come out sorted by key, whatever order the
        // caller's map has.
        for (Map<String, String> source : List.of(new TreeMap<String, String>(mCriteria), new TreeMap<String, String>(mCustomKeys))) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                row.put("key", entry.getKey());
                row.put("value", entry.getValue());
                // For example, start 0, limit 10, property "name" and order "ASC" give the value
                // "0/10/name/ASC".
                row.put("call", nStartItem + "/" + nLimit + "/" + sOrderProperty + "/" + sOrder);
                rows.add(row);
            }
        }
        return rows;
    }
}
