/* Stand-in for the workflow platform (see README): activities: their variables, acceptance and assignments. */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.List;
import java.util.Map;

public interface ActivityService {

    Activity getActivity(String processId, String activityId, String... joins);

    Map<String, Object> getActivityContext(String processId, String activityId);

    void setActivityContext(String processId, String activityId, Map<String, Object> context);

    void acceptActivity(AcceptationDefinition definition);

    /** Opens (takes) the activity as the user, who must be assigned to it and sign in with the password. */
    void openActivity(String userName, String password, String processId, String activityId);

    /** The same, the user signing in to the domain (the stand-in has one domain of users). */
    void openActivity(String domain, String userName, String password, String processId, String activityId);

    void abort(String processId, String activityId);

    /** @return the users the activity is assigned to */
    List<String> getAssignments(String processId, String activityId);

    /** @return how the user holds the activity in substitution of another user, or null */
    DelegatedActivity getActivityDelegation(String activityId, String userName);
}
