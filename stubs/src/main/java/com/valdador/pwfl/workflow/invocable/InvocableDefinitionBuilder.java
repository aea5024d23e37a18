/* Stand-in for the workflow platform (see README): the fluent calls every component definition builder has. */
package com.valdador.pwfl.workflow.invocable;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.web.ui.Icon;

public abstract class InvocableDefinitionBuilder<B extends InvocableDefinitionBuilder<B>> {

    protected final ComponentDefinition definition = new ComponentDefinition();

    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    public ComponentDefinition getDefinition() {
        return definition;
    }

    public B id(String id) {
        definition.id = id;
        return self();
    }

    public B name(String name) {
        definition.name = name;
        return self();
    }

    public B description(String description) {
        definition.description = description;
        return self();
    }

    public B category(Category... categories) {
        definition.categories = categories;
        return self();
    }

    public B icon(Icon icon) {
        definition.icon = icon;
        return self();
    }

    public B documentationLink(String link) {
        definition.documentationLink = link;
        return self();
    }

    public ParameterDefinitionBuilder<B> parameter() {
        return new ParameterDefinitionBuilder<B>(self(), definition.parameters);
    }

    public ParameterDefinitionBuilder<B> contextVariable() {
        return new ParameterDefinitionBuilder<B>(self(), definition.contextVariables);
    }

    protected ParameterDefinitionBuilder<B> mappingBuilder() {
        return new ParameterDefinitionBuilder<B>(self(), definition.mappings);
    }

    protected B customMappings() {
        definition.customMappings = true;
        return self();
    }

    protected B cancelableTask() {
        definition.cancelable = true;
        return self();
    }
}
