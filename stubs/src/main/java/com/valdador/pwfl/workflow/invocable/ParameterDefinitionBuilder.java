/* Stand-in for the workflow platform (see README): builds one parameter and returns to its component's builder. */
package com.valdador.pwfl.workflow.invocable;

import com.valdador.pwfl.core.type.Type;

import java.util.List;

public class ParameterDefinitionBuilder<B> {

    private final B parent;
    private final List<ParameterDefinition> target;
    private final ParameterDefinition parameter = new ParameterDefinition();

    ParameterDefinitionBuilder(B parent, List<ParameterDefinition> target) {
        this.parent = parent;
        this.target = target;
    }

    public ParameterDefinitionBuilder<B> id(String id) {
        parameter.id = id;
        return this;
    }

    public ParameterDefinitionBuilder<B> name(String name) {
        parameter.name = name;
        return this;
    }

    public ParameterDefinitionBuilder<B> description(String description) {
        parameter.description = description;
        return this;
    }

    public ParameterDefinitionBuilder<B> type(Type<?> type) {
        parameter.type = type;
        return this;
    }

    public ParameterDefinitionBuilder<B> defaultValue(Object defaultValue) {
        parameter.defaultValue = defaultValue;
        return this;
    }

    public ParameterDefinitionBuilder<B> optional() {
        parameter.optional = true;
        return this;
    }

    public ParameterDefinitionBuilder<B> hidden() {
        parameter.hidden = true;
        return this;
    }

    public B create() {
        target.add(parameter);
        return parent;
    }
}
