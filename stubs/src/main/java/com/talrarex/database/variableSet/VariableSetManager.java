/* Stand-in for the workflow platform (see README): the variable-set values a form saved for an activity
 * (pm_variableset). */
package com.talrarex.database.variableSet;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class VariableSetManager {

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    /** @return the saved value, or null */
    public static VariableSetTable getVariableSetValue(VariableSetPrimaryKey key) {
        List<String> values = jdbc().queryForList("SELECT value FROM pm_variableset WHERE processid = ? AND activityid = ? AND variableid = ?",
                String.class, key.getProcessId(), key.getActivityId(), key.getVariableId());
        return values.isEmpty() ? null : new VariableSetTable(values.get(0));
    }

    /** Deletes the activity's saved values (of one variable, or all when variableId is null). */
    public static void deleteVariableSetValues(String processId, String activityId, String variableId) {
        if (variableId == null) {
            jdbc().update("DELETE FROM pm_variableset WHERE processid = ? AND activityid = ?", processId, activityId);
        } else {
            jdbc().update("DELETE FROM pm_variableset WHERE processid = ? AND activityid = ? AND variableid = ?", processId, activityId,
                    variableId);
        }
    }
}
