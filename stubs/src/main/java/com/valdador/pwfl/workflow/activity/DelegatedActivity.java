/* Stand-in for the workflow platform (see README): an activity a user holds in substitution of another user. */
package com.valdador.pwfl.workflow.activity;

public class DelegatedActivity {

    private final String userId;
    private final String delegatedUser;

    public DelegatedActivity(String userId, String delegatedUser) {
        this.userId = userId;
        this.delegatedUser = delegatedUser;
    }

    /** The user the activity was assigned to, on whose behalf the substitute holds it. */
    public String getUserId() {
        return userId;
    }

    /** The user who substitutes. */
    public String getDelegatedUser() {
        return delegatedUser;
    }
}
