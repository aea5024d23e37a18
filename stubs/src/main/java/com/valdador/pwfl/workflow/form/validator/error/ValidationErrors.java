/* Stand-in for the workflow platform (see README): what a validator found: errors that stop the acceptance,
 * confirmations the user must answer, and a callback the form script runs. */
package com.valdador.pwfl.workflow.form.validator.error;

import java.util.ArrayList;
import java.util.List;

public class ValidationErrors {

    private final List<String> errors = new ArrayList<String>();
    private final List<Confirmation> confirmations = new ArrayList<Confirmation>();
    private boolean callbackInvoked;
    private Object callbackData;

    public void add(String message) {
        errors.add(message);
    }

    /** An error shown at a variable of the form. */
    public void add(String message, String variableId) {
        errors.add(message + " [" + variableId + "]");
    }

    /** An error shown at a row of a table column variable. */
    public void add(String message, String variableId, int row) {
        errors.add(message + " [" + variableId + ", row " + row + "]");
    }

    public void addConfirmation(String message, String title) {
        confirmations.add(new Confirmation(message, title));
    }

    public void addConfirmation(Confirmation confirmation) {
        confirmations.add(confirmation);
    }

    public void invokeCallback() {
        callbackInvoked = true;
    }

    public void invokeCallback(Object data) {
        callbackInvoked = true;
        callbackData = data;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<Confirmation> getConfirmations() {
        return confirmations;
    }

    public boolean isCallbackInvoked() {
        return callbackInvoked;
    }

    public Object getCallbackData() {
        return callbackData;
    }

    public boolean isEmpty() {
        return errors.isEmpty() && confirmations.isEmpty() && !callbackInvoked;
    }
}
