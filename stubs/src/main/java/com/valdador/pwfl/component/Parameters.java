/* Stand-in for the workflow platform (see README): the parameter values a component is called with, by id. */
package com.valdador.pwfl.component;

import java.util.LinkedHashMap;

public class Parameters extends LinkedHashMap<String, Object> {
}
