/* Stand-in for the workflow platform (see README): one parameter (or context variable, or data-chooser mapping) of
 * a component definition. */
package com.valdador.pwfl.workflow.invocable;

import com.valdador.pwfl.core.type.Type;

public class ParameterDefinition {

    String id;
    String name;
    String description;
    Type<?> type;
    Object defaultValue;
    boolean optional;
    boolean hidden;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Type<?> getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isHidden() {
        return hidden;
    }
}
