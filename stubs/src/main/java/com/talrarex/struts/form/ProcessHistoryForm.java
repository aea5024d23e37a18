/* Stand-in for the workflow platform (see README): the process history form. */
package com.talrarex.struts.form;

public class ProcessHistoryForm extends org.apache.struts.action.ActionForm {

    private static final long serialVersionUID = 1L;

    private String processId;
    private String tasks;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getTasks() {
        return tasks;
    }

    public void setTasks(String tasks) {
        this.tasks = tasks;
    }


}
