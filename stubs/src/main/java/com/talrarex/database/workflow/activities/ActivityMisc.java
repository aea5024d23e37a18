/* Stand-in for the workflow platform (see README): counts over the activities. */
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
}
