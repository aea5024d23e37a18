/* Stand-in for the workflow platform (see README): defines a data chooser and the columns it maps to variables. */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.workflow.invocable.InvocableDefinitionBuilder;
import com.valdador.pwfl.workflow.invocable.ParameterDefinitionBuilder;

public class DataChooserDefinitionBuilder extends InvocableDefinitionBuilder<DataChooserDefinitionBuilder> {

    public ParameterDefinitionBuilder<DataChooserDefinitionBuilder> mapping() {
        return mappingBuilder();
    }

    public DataChooserDefinitionBuilder enableCustomMappings() {
        return customMappings();
    }
}
