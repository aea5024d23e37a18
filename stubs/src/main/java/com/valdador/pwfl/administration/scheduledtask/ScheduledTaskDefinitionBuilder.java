/* Stand-in for the workflow platform (see README): defines a scheduled task. */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.workflow.invocable.InvocableDefinitionBuilder;

public class ScheduledTaskDefinitionBuilder extends InvocableDefinitionBuilder<ScheduledTaskDefinitionBuilder> {

    public ScheduledTaskDefinitionBuilder cancelable() {
        return cancelableTask();
    }
}
