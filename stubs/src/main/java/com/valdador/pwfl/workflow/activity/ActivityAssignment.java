/* Stand-in for the workflow platform (see README): a user an open activity is assigned to (assignmentstable). */
package com.valdador.pwfl.workflow.activity;

public class ActivityAssignment {

    private final String userName;

    public ActivityAssignment(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
