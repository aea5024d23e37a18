/* Stand-in for the workflow platform (see README): the data chooser call running on the thread: the process and
 * activity, what the user typed and the page, where the rows go, and the parameters the data chooser was given. */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.workflow.component.ComponentQueryData;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataChooserContext {

    private static final ThreadLocal<DataChooserContext> CURRENT = new ThreadLocal<DataChooserContext>();

    private final String processId;
    private final String activityId;
    private final ComponentQueryData queryData;
    private final DataChooserResult result;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    private DataChooserContext(String processId, String activityId, ComponentQueryData queryData, DataChooserResult result) {
        this.processId = processId;
        this.activityId = activityId;
        this.queryData = queryData;
        this.result = result;
    }

    public static DataChooserContext activate(String processId, String activityId, ComponentQueryData queryData, DataChooserResult result) {
        DataChooserContext context = new DataChooserContext(processId, activityId, queryData, result);
        CURRENT.set(context);
        return context;
    }

    public static DataChooserContext current() {
        return CURRENT.get();
    }

    public static void deactivate() {
        CURRENT.remove();
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public ComponentQueryData getQueryData() {
        return queryData;
    }

    public DataChooserResult getResult() {
        return result;
    }

    /** The parameters (id to text value) the data chooser was called with. */
    public Map<String, String> getParameters() {
        return parameters;
    }
}
