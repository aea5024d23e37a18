/*
 * Workflow application that assigns constant values to process variables: the i-th string in
 * initializationValues is converted to the type of the i-th output variable and stored in it.
 * definition registers the two array parameters, and execute walks both arrays in step.
 */
package com.valdador.cuf.common.general.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Application
public class VariablesSetter {

    private static final Logger log = LoggerFactory.getLogger(VariablesSetter.class);

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder
                .id("variablesSetter-auto-task")
                .name("application.variablesSetter-auto-task.name")
                .description("application.variablesSetter-auto-task.desc")
                .category(Categories.GENERAL)


                .parameter()
                .id("initializationValues")
                .name("application.variablesSetter-auto-task.initializationValues.name")
                .type(Types.STRING_ARRAY)
                .create()

				.parameter()
                .id("outputVariables")
                .name("application.variablesSetter-auto-task.outputVariables.name")
                .type(Types.VARIABLE_ARRAY)
                .create()


        ;
    }

    /**
     * Values are paired by index over outputVariables, so extra strings are ignored; for example,
     * three values for two variables leave the third unused. Fewer strings than variables raises
     * an ArrayIndexOutOfBoundsException, which the catch does not intercept. Variables before a
     * failing index keep their new values.
     */
    public void execute(@Param String[] initializationValues, @Param Variable[] outputVariables) throws IllegalArgumentException {
        try {
            for (int i = 0; i < outputVariables.length; i++) {
                Object value = DataConverter.stringToObject(initializationValues[i], outputVariables[i].getType());
                outputVariables[i].setValue(value);
            }
        } catch (IllegalArgumentException e) {
            // A conversion failure is logged with only its message and then rethrown unchanged.
            log.error(e.getMessage());
            throw e;
        }
		
		
    }




}
