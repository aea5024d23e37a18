/* Stand-in for the workflow platform (see README): records steps of activities' acceptance in a session. */
package com.talrarex.database.workflow.activities;

import java.util.Date;

import org.hibernate.Session;

public class ActivityStatusManager {

    public static void addActivityStatus(Session session, String processId, String activityId, String userName, Date date,
            ActivityStatusType type, String stackTrace, long duration, Boolean checkFormAccept) {
        session.save(new ActivityStatus(processId, activityId, userName, date, type, stackTrace, duration, checkFormAccept));
    }
}
