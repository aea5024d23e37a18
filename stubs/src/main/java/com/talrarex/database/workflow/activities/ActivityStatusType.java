/* Stand-in for the workflow platform (see README): how an activity's acceptance went. */
package com.talrarex.database.workflow.activities;

public enum ActivityStatusType {
    PROCESSING,
    SUCCESSFUL,
    FAILED
}
