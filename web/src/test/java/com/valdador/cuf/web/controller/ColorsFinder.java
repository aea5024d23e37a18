/*
 * A test finder that filters a fixed list of four colours by an optional name prefix and by every
 * filter's text, then returns one page of the matches.
 */
package com.valdador.cuf.web.controller;

import com.valdador.cuf.search.custom.ParameterizedSimpleDataFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/** A data finder for the /cuf/finder/simple route: colours whose name starts with the "prefix" parameter and holds each filter's "text". */
@Component
public class ColorsFinder implements ParameterizedSimpleDataFinder {

    /**
     * Set by setParameters and reset to null by clearParameters; while it is null the prefix check
     * is off.
     */
    private Map<String, Object> parameters;

    /**
     * A colour is kept when it passes the prefix check and contains the text of each filter. For
     * example, filter text "e" keeps all four colours, and start 0 with limit 2 then returns red
     * and green with total 4.
     */
    @Override
    public CountedResult<Map<String, Object>> find(List<Map<String, Object>> filters, List<Sorter> sorters, Integer start, Integer limit) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String color : new String[] {"red", "green", "grey", "blue"}) {
            boolean matches = parameters == null || color.startsWith(String.valueOf(parameters.get("prefix")));
            for (Map<String, Object> filter : filters) {
                matches &= color.contains(String.valueOf(filter.get("text")));
            }
            if (matches) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("color", color);
                rows.add(row);
            }
        }
        // The total counts all matches before paging.
        return new CountedResult<>(rows.size(), rows.subList(start, Math.min(rows.size(), start + limit)));
    }

    @Override
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public void clearParameters() {
        parameters = null;
    }
}
