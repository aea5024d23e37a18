/* Stand-in for the workflow platform (see README): counts over the activities, and the open activities assigned to a user
 * as rows with the columns procname, procdescr, actname, actstarttime, processid, activityid. */
package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.database.DataSourceFactory;

import org.springframework.jdbc.core.JdbcTemplate;

public class ActivityMisc {

    /** How many open activities are assigned to the user. */
    public static int countActivitiesAssignedToUser(String userName) {
        return new JdbcTemplate(DataSourceFactory.getDataSource()).queryForObject(
                "SELECT count(*) FROM assignmentstable s JOIN activities a ON a.id = s.activityid WHERE s.resourceid = ? "
                        + "AND a.state LIKE 'open%'", Integer.class, userName);
    }

    /**
     * @param order an ORDER BY clause on those columns, or ""
     * @param startDate only activities reached at or after this time (epoch milliseconds)
     * @param processDefId only activities of this process definition, when given
     * @param activityDefId only activities of this activity definition, when given
     */
    public static java.util.List<java.util.Map<String, Object>> getActivitiesAssignedToUser(String userName, String order, int offset,
            int maxResults, long startDate, String processDefId, String activityDefId) {
        return new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT * FROM (SELECT p.name AS procname, d.processdefinitionname AS procdescr, a.name AS actname, "
                        + "a.activated AS actstarttime, a.processid AS processid, a.id AS activityid FROM activities a "
                        + "JOIN processes p ON p.id = a.processid JOIN processdefinitions d ON d.name = p.processdefinition "
                        + "JOIN assignmentstable s ON s.activityid = a.id WHERE s.resourceid = ? AND a.state LIKE 'open%' "
                        + "AND a.activated >= ? AND (CAST(? AS VARCHAR) IS NULL OR d.processdefinitionid = ?) "
                        + "AND (CAST(? AS VARCHAR) IS NULL OR a.activitydefinitionid = ?)) t"
                        + (order == null ? "" : order) + " OFFSET ? LIMIT ?",
                userName, startDate, processDefId, processDefId, activityDefId, activityDefId, offset, maxResults);
    }
}
