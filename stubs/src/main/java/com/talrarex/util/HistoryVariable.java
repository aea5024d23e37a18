/* Stand-in for the workflow platform (see README): a step of a process's history: an activity, who did
 * it and when it started and ended; the current user can execute it when it is open and his. */
package com.talrarex.util;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class HistoryVariable implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String activityId;
    private final String activityName;
    private final String state;
    private final String userName;
    private final Long started;
    private final Long finished;
    private String processId;
    private boolean canUserExecute;

    public HistoryVariable(String activityId, String activityName, String state, String userName, Long started, Long finished) {
        this.activityId = activityId;
        this.activityName = activityName;
        this.state = state;
        this.userName = userName;
        this.started = started;
        this.finished = finished;
    }

    /** The process's activities in the order they started. */
    public static HistoryVariable[] getProcessHistory(String processId) {
        String user = UserContext.current() == null ? null : UserContext.current().getUserName();
        List<Map<String, Object>> rows = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT id, name, state, resourceid, activated, accepted, state LIKE 'open.%' AND (resourceid = ? OR EXISTS (SELECT 1 FROM"
                        + " assignmentstable a WHERE a.activityid = activities.id AND a.resourceid = ?)) AS executable"
                        + " FROM activities WHERE processid = ? ORDER BY activated, id", user, user, processId);
        HistoryVariable[] history = new HistoryVariable[rows.size()];
        for (int i = 0; i < history.length; i++) {
            Map<String, Object> row = rows.get(i);
            history[i] = new HistoryVariable((String) row.get("id"), (String) row.get("name"), (String) row.get("state"),
                    (String) row.get("resourceid"), (Long) row.get("activated"), (Long) row.get("accepted"));
            history[i].processId = processId;
            history[i].canUserExecute = Boolean.TRUE.equals(row.get("executable"));
        }
        return history;
    }

    public String getActivityKey() {
        return activityId;
    }

    public String getProcessKey() {
        return processId;
    }

    /** Whether the current user can execute the activity (open and his). */
    public boolean isBCanUserExecute() {
        return canUserExecute;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getState() {
        return state;
    }

    public String getUserName() {
        return userName;
    }

    public Long getStarted() {
        return started;
    }

    public Long getFinished() {
        return finished;
    }
}
