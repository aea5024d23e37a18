/* Stand-in for the workflow platform (see README): a category of system parameters. */
package com.valdador.pwfl.administration.configuration;

import java.util.ArrayList;
import java.util.List;

public class Category {

    private final String name;
    private final List<SystemParameter> systemParameters = new ArrayList<SystemParameter>();

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<SystemParameter> getSystemParameters() {
        return systemParameters;
    }
}
