/* Stand-in for the workflow platform (see README): finds the activities of processes. */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ActivityFinder {

    @Autowired
    private WorkflowEngine engine;

    @Autowired
    private SessionFactory sessionFactory;

    public List<Activity> findByProcessId(String processId, String... joins) {
        return new ArrayList<Activity>(engine.getActivities(processId));
    }

    /** @return the process's most recently started activity, or null */
    public Activity findLastActivity(String processId) {
        List<Activity> activities = findByProcessId(processId);
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The open activities assigned to the user, in the order they were reached. */
    @SuppressWarnings("unchecked")
    public List<Activity> findActivitiesAssignedToUser(String userName, String[] joins) {
        return new ArrayList<Activity>(sessionFactory.getCurrentSession().createSQLQuery("SELECT a.* FROM activities a "
                + "WHERE a.state LIKE 'open%' AND a.id IN (SELECT s.activityid FROM assignmentstable s WHERE s.resourceid = :user) "
                + "ORDER BY a.activated, a.id").addEntity(ActivityEntity.class).setParameter("user", userName).list());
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
