/* Stand-in for the workflow platform (see README): finds the activities of an XPDL process. */
package com.talrarex.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class WorkflowProcessWrapper {

    private final WorkflowProcess process;

    public WorkflowProcessWrapper(WorkflowProcess process) {
        this.process = process;
    }

    /** The activity of that definition id, or null. */
    public Activity getActivity(String activityDefId) {
        for (Activity activity : process.getActivities()) {
            if (activity.getId().equals(activityDefId)) {
                return activity;
            }
        }
        return null;
    }
}
