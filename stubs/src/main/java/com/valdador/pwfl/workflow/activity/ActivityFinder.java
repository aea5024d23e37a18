/* Stand-in for the workflow platform (see README): finds the activities of processes. */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ActivityFinder {

    @Autowired
    private WorkflowEngine engine;

    public List<Activity> findByProcessId(String processId, String... joins) {
        return new ArrayList<Activity>(engine.getActivities(processId));
    }

    /** @return the process's most recently started activity, or null */
    public Activity findLastActivity(String processId) {
        List<Activity> activities = findByProcessId(processId);
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public Optional<Activity> findActivity(String processId, String activityId) {
        for (Activity activity : findByProcessId(processId)) {
            if (activity.getActivityId().equals(activityId)) {
                return Optional.of(activity);
            }
        }
        return Optional.empty();
    }
}
