/* Stand-in for the workflow platform (see README): the reply of an ExtJS store: success flag, rows, total. */
package com.talrarex.util.json.extjs.objects;

import java.util.ArrayList;
import java.util.List;

public class JsonStore {

    private boolean success;
    private List<Object> data = new ArrayList<Object>();
    private int total;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
