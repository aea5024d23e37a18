/* Stand-in for the workflow platform (see README): the base of a scheduled task whose @AdvancedTask
 * methods the platform lists and runs; taskLog writes to the scheduled-task log. */
package com.talrarex.util.scheduledTasks;

import org.apache.log4j.Logger;

public abstract class AbstractAdvancedTask {

    protected Logger taskLog = Logger.getLogger("ScheduledTask");

    /** How far the running task is, from 0 to 1. */
    public abstract Double getProgress();
}
