/* Stand-in for the workflow platform (see README): a row of a report: its columns as name and text. */
package com.talrarex.util;

import java.util.ArrayList;
import java.util.Map;

public class ReportResult {

    public static class AdvanceVariable {

        private final String viewname;
        private final String value;

        public AdvanceVariable(String viewname, String value) {
            this.viewname = viewname;
            this.value = value;
        }

        public String getViewname() {
            return viewname;
        }

        public String getValue() {
            return value;
        }
    }

    private final ArrayList<AdvanceVariable> alVariables = new ArrayList<AdvanceVariable>();

    public ReportResult(Map<String, Object> row) {
        for (Map.Entry<String, Object> column : row.entrySet()) {
            alVariables.add(new AdvanceVariable(column.getKey(), column.getValue() == null ? null : column.getValue().toString()));
        }
    }

    public ArrayList<AdvanceVariable> getAlVariables() {
        return alVariables;
    }
}
