/* Stand-in for the workflow platform (see README): a row of the advanced process search: its columns as name and text. */
package com.talrarex.util;

import java.util.ArrayList;

public class AdvanceSearchResult {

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

        /** The column's variable id (the comparators look variables up by it). */
        public String getName() {
            return viewname;
        }
    }

    private final ArrayList<AdvanceVariable> alVariables = new ArrayList<AdvanceVariable>();
    private String processId;
    private String activityId;
    private String searchLink;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    /** The link (HTML) opening the result's task. */
    public String getSearchLink() {
        return searchLink;
    }

    public void setSearchLink(String searchLink) {
        this.searchLink = searchLink;
    }

    public ArrayList<AdvanceVariable> getAlVariables() {
        return alVariables;
    }
}
