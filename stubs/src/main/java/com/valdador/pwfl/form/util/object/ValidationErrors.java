/* Stand-in for the workflow platform (see README): the errors an older-kind validator reports;
 * they go to the errors of the acceptance (the newer ValidationErrors). */
package com.valdador.pwfl.form.util.object;

public class ValidationErrors {

    private final com.valdador.pwfl.workflow.form.validator.error.ValidationErrors target;

    public ValidationErrors(com.valdador.pwfl.workflow.form.validator.error.ValidationErrors target) {
        this.target = target;
    }

    /** An error of the whole form, not of one field. */
    public void addGlobalError(String message) {
        target.add(message);
    }
}
