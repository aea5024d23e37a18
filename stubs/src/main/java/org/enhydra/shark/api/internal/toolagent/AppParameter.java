/* Stand-in for the workflow platform (see README): an actual parameter passed by the engine's Java
 * tool agent to an application's execute method. */
package org.enhydra.shark.api.internal.toolagent;

public class AppParameter {

    public String the_actual_name;
    public String the_formal_name;
    public String the_mode;
    public Object the_value;
    public Class<?> the_class;

    /** A parameter an application makes to pass on (no variable behind it). */
    public AppParameter() {
    }

    public AppParameter(String actualName, Object value) {
        the_actual_name = actualName;
        the_value = value;
    }

    public AppParameter(String actualName, String formalName, String mode, Object value, Class<?> type) {
        the_actual_name = actualName;
        the_formal_name = formalName;
        the_mode = mode;
        the_value = value;
        the_class = type;
    }
}
