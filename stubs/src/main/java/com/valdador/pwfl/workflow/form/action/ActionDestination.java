/* Stand-in for the workflow platform (see README): a place in the form a form action can be bound to: a variable
 * (optionally the one a parameter names), a button, the form or a variable set (table). */
package com.valdador.pwfl.workflow.form.action;

public class ActionDestination {

    private final String kind;
    private final String parameter;
    private final boolean flag;

    private ActionDestination(String kind, String parameter, boolean flag) {
        this.kind = kind;
        this.parameter = parameter;
        this.flag = flag;
    }

    public static ActionDestination variable() {
        return new ActionDestination("variable", null, true);
    }

    public static ActionDestination variable(String parameter) {
        return new ActionDestination("variable", parameter, true);
    }

    public static ActionDestination button() {
        return new ActionDestination("button", null, true);
    }

    /** @param validate whether the form is validated before the button's action runs */
    public static ActionDestination button(boolean validate) {
        return new ActionDestination("button", null, validate);
    }

    public static ActionDestination button(String parameter) {
        return new ActionDestination("button", parameter, true);
    }

    public static ActionDestination form() {
        return new ActionDestination("form", null, true);
    }

    public static ActionDestination variableSet() {
        return new ActionDestination("variableSet", null, true);
    }

    public String getKind() {
        return kind;
    }

    public String getParameter() {
        return parameter;
    }

    public boolean isFlag() {
        return flag;
    }
}
