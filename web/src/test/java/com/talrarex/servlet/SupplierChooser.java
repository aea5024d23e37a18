package com.talrarex.servlet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A data chooser of the tests: suppliers 1 Alpha (Gdańsk) and 2 Beta (Kraków); counts its calls. */
public class SupplierChooser {

    public static int calls;

    public List<Map<String, String>> getDataChooserResult(int start, int limit, String sort, String dir, Map<String, String> criteria,
            Map<String, String> customKeys) {
        calls++;
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        rows.add(Map.of("id", "1", "name", "Alpha", "city", "Gdańsk"));
        rows.add(Map.of("id", "2", "name", "Beta", "city", "Kraków"));
        return rows;
    }
}
