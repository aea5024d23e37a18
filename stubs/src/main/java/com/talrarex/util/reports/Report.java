/* Stand-in for the workflow platform (see README): a report: a named SQL query of the platform database
 * whose :name parameters are its filter variables (the values the user filters by). */
package com.talrarex.util.reports;

import com.talrarex.struts.form.FilterVariableForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class Report implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String query;
    private final Map<String, String> filter = new LinkedHashMap<String, String>();

    public Report(String name, String query) {
        this.name = name;
        this.query = query;
        Matcher parameter = Pattern.compile("(?<!:):([A-Za-z_][A-Za-z0-9_]*)").matcher(query);
        while (parameter.find()) {
            filter.put(parameter.group(1), "");
        }
    }

    public String name() {
        return name;
    }

    public boolean showFormOnResult() {
        return !filter.isEmpty();
    }

    public boolean canFilterResult() {
        return !filter.isEmpty();
    }

    /** Takes the given filter values (by name) and returns the report's filter; with null, returns it unchanged. */
    public FilterVariableForm[] filterVariables(FilterVariableForm[] values) {
        if (values != null) {
            for (FilterVariableForm value : values) {
                if (value != null && filter.containsKey(value.getName())) {
                    filter.put(value.getName(), value.getValue() == null ? "" : value.getValue());
                }
            }
        }
        List<FilterVariableForm> forms = new ArrayList<FilterVariableForm>();
        for (Map.Entry<String, String> variable : filter.entrySet()) {
            FilterVariableForm form = new FilterVariableForm();
            form.setName(variable.getKey());
            form.setValue(variable.getValue());
            forms.add(form);
        }
        return forms.toArray(new FilterVariableForm[0]);
    }

    /** The rows of the query with the filter's values. */
    public List<Map<String, Object>> run(JdbcTemplate jdbc) {
        return new NamedParameterJdbcTemplate(jdbc).queryForList(query, filter);
    }
}
