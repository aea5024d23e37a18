/* Stand-in for the workflow platform (see README): defines a form validator. */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.invocable.InvocableDefinitionBuilder;

public class ValidatorDefinitionBuilder extends InvocableDefinitionBuilder<ValidatorDefinitionBuilder> {
}
