/* Stand-in for the workflow platform (see README): the reply of a REST call: success and a message. */
package com.valdador.pwfl.web.support.ajax;

public class RestResult {

    private final boolean success;
    private final String message;

    public RestResult(boolean success) {
        this(success, null);
    }

    public RestResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
