/* Stand-in for the workflow platform (see README): the JSON reply of a page call (success by default). */
package com.valdador.pwfl.web.util;

public class JsonMessage {

    private boolean success = true;
    private String message;
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
