/* Stand-in for the workflow platform (see README): an activity status as the status lists show it. */
package com.talrarex.database.workflow.activities;

import java.util.Date;

public class ActivityStatusExtended extends ActivityStatus {

    public ActivityStatusExtended(String processId, String activityId, String userName, Date statusDate, ActivityStatusType status) {
        super(processId, activityId, userName, statusDate, status, null, null, null);
    }
}
