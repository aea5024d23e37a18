/* Stand-in for the workflow platform (see README): what a component's @Define method declared. */
package com.valdador.pwfl.workflow.invocable;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.web.ui.Icon;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a component's declared fields and parameter lists, filled through package access;
 * getParameter scans parameters in order, returning the first with that id, or null.
 */
public class ComponentDefinition {

    String id;
    String name;
    String description;
    String documentationLink;
    Category[] categories = new Category[0];
    Icon icon;
    boolean cancelable;
    boolean customMappings;
    final List<ParameterDefinition> parameters = new ArrayList<ParameterDefinition>();
    final List<ParameterDefinition> contextVariables = new ArrayList<ParameterDefinition>();
    final List<ParameterDefinition> mappings = new ArrayList<ParameterDefinition>();
    final List<Object> destinations = new ArrayList<Object>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Category[] getCategories() {
        return categories;
    }

    public List<ParameterDefinition> getParameters() {
        return parameters;
    }

    public ParameterDefinition getParameter(String id) {
        for (ParameterDefinition parameter : parameters) {
            if (parameter.getId().equals(id)) {
                return parameter;
            }
        }
        return null;
    }

    public List<ParameterDefinition> getContextVariables() {
        return contextVariables;
    }

    public List<ParameterDefinition> getMappings() {
        return mappings;
    }

    public List<Object> getDestinations() {
        return destinations;
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
