/* Stand-in for the workflow platform (see README): defines a form action and where it can be bound. */
package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.workflow.invocable.InvocableDefinitionBuilder;

import java.util.Arrays;

public class ActionDefinitionBuilder extends InvocableDefinitionBuilder<ActionDefinitionBuilder> {

    public ActionDefinitionBuilder destination(ActionDestination... destinations) {
        definition.getDestinations().addAll(Arrays.asList(destinations));
        return this;
    }
}
