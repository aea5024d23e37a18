/* Stand-in for the workflow platform (see README): defines a workflow application. */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.workflow.invocable.InvocableDefinitionBuilder;

public class ApplicationDefinitionBuilder extends InvocableDefinitionBuilder<ApplicationDefinitionBuilder> {
}
