/* Stand-in for the workflow platform (see README): the base of the scheduled tasks whose methods are
 * marked @AdvancedTask. */
package com.talrarex.util.scheduledTasks;

import org.apache.log4j.Logger;

public abstract class AbstractAdvancedTask {

    /** The scheduled-task log. */
    protected Logger taskLog = Logger.getLogger("ScheduledTask");

    /** How far a running task is (0..1), or null when it does not tell. */
    public Double getProgress() {
        return null;
    }
}
