/* Stand-in for the workflow platform (see README): defines a variable setter. */
package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.workflow.invocable.InvocableDefinitionBuilder;

public class VariableSetterDefinitionBuilder extends InvocableDefinitionBuilder<VariableSetterDefinitionBuilder> {
}
