/* Stand-in for the workflow platform (see README): activities, through the engine. Substitutions are the rows of
 * pm_substitutions (user, substitute): an activity assigned to a user is held by the substitute. */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ActivityServiceImpl implements ActivityService {

    @Autowired
    private WorkflowEngine engine;

    @Override
    public Activity getActivity(String processId, String activityId, String... joins) {
        com.valdador.pwfl.workflow.activity.ActivityEntity activity = engine.getActivity(activityId);
        if (activity != null && java.util.Arrays.asList(joins).contains("assignments")) {
            java.util.Set<com.valdador.pwfl.workflow.activity.ActivityAssignment> assignments = new java.util.LinkedHashSet<>();
            for (String user : engine.getAssignments(activityId)) {
                assignments.add(new com.valdador.pwfl.workflow.activity.ActivityAssignment(user));
            }
            activity.setAssignments(assignments);
        }
        return activity;
    }

    @Override
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        return engine.getProcessContext(processId);
    }

    @Override
    public void setActivityContext(String processId, String activityId, Map<String, Object> context) {
        engine.setProcessContext(processId, context);
    }

    @Override
    public void acceptActivity(AcceptationDefinition definition) {
        if (definition.getProcessId() == null) {
            // the activity's id is enough: its process is the activity's own
            com.valdador.pwfl.workflow.activity.ActivityEntity activity = engine.getActivity(definition.getActivityId());
            definition = new AcceptationDefinition(activity.getProcessId(), definition.getActivityId(), definition.getUserName(),
                    definition.getButtonId(), definition.getContext());
        }
        Map<String, Object> context = new HashMap<String, Object>(engine.getProcessContext(definition.getProcessId()));
        if (definition.getContext() != null) {
            context.putAll(definition.getContext());
        }
        AcceptanceContext.activate(new AcceptanceContext(definition.getProcessId(), definition.getActivityId(), context));
        try {
            engine.acceptActivity(definition.getProcessId(), definition.getActivityId(), definition.getUserName(), context);
        } finally {
            AcceptanceContext.deactivate();
        }
    }

    @Override
    public void openActivity(String userName, String password, String processId, String activityId) {
        List<String> passwords = new JdbcTemplate(DataSourceFactory.getDataSource())
                .queryForList("SELECT coalesce(password, '') FROM usertable WHERE userid = ?", String.class, userName);
        if (passwords.isEmpty() || !passwords.get(0).equals(password == null ? "" : password)) {
            throw new IllegalArgumentException("Wrong user name or password: " + userName);
        }
        if (!engine.getAssignments(activityId).contains(userName)) {
            throw new IllegalStateException("Activity " + activityId + " is not assigned to " + userName);
        }
        com.valdador.pwfl.workflow.activity.ActivityEntity activity = engine.getActivity(activityId);
        activity.setResourceId(userName);
        engine.setAssignmentAccepted(activityId, userName, true);
    }

    @Override
    public void openActivity(String domain, String userName, String password, String processId, String activityId) {
        openActivity(userName, password, processId, activityId);
    }

    @Override
    public void abort(String processId, String activityId) {
        engine.abort(processId, activityId);
    }

    @Override
    public List<String> getAssignments(String processId, String activityId) {
        return engine.getAssignments(activityId);
    }

    @Override
    public DelegatedActivity getActivityDelegation(String activityId, String userName) {
        for (String assigned : engine.getAssignments(activityId)) {
            if (!assigned.equals(userName) && !new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                    "SELECT 1 FROM pm_substitutions WHERE userid = ? AND substitute = ?", assigned, userName).isEmpty()) {
                return new DelegatedActivity(assigned, userName);
            }
        }
        return null;
    }
}
