/* Stand-in for the workflow platform (see README): one call of a component: on which process and activity, with
 * which parameter values (by parameter id; text values are converted to the parameter's type),
 * and what came back. */
package com.valdador.pwfl.workflow.invocable;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;

import java.util.LinkedHashMap;
import java.util.Map;

public class Invocation {

    String processId;
    String activityId;
    final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    java.util.List<String> actualParameters;
    final java.util.List<org.enhydra.shark.api.internal.toolagent.AppParameter> appParameters =
            new java.util.ArrayList<org.enhydra.shark.api.internal.toolagent.AppParameter>();
    WorkflowContext context;
    final ValidationErrors errors = new ValidationErrors();
    DataChooserResult dataChooserResult = new DataChooserResult();
    Map<String, Object> givenContext;
    final ContextVariables contextVariables = new ContextVariables();
    ComponentQueryData queryData;
    ScheduledTaskInstanceInfo taskInfo;
    Object result;

    public Invocation(String processId, String activityId, Map<String, ?> parameters) {
        this.processId = processId;
        this.activityId = activityId;
        this.parameters.putAll(parameters);
    }

    public Invocation query(ComponentQueryData queryData) {
        this.queryData = queryData;
        return this;
    }

    /** Runs the component on these variables (not read from the engine; nothing is saved). */
    public Invocation on(Map<String, Object> context) {
        this.givenContext = context;
        return this;
    }

    /** A data chooser's rows go into this result. */
    public Invocation into(DataChooserResult result) {
        this.dataChooserResult = result;
        return this;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    /** The activity variables after the call (null without a process). */
    public WorkflowContext getContext() {
        return context;
    }

    public ValidationErrors getErrors() {
        return errors;
    }

    public DataChooserResult getDataChooserResult() {
        return dataChooserResult;
    }

    /** The AppParameters a tool-agent application was given, with the values it set (in order). */
    public java.util.List<org.enhydra.shark.api.internal.toolagent.AppParameter> getAppParameters() {
        return appParameters;
    }

    /** What the called method returned. */
    public Object getResult() {
        return result;
    }
}
