/* Stand-in for the workflow platform (see README): rows imported into a form's table, on a process and
 * activity, to which the data choosers' auto-mappings are to be applied. */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AutoMappingExecutorConfig {

    private final List<Map<String, Object>> data;
    private final String processId;
    private final String activityId;
    private boolean overrideCurrentGridValues;
    private Set<String> dataChoosersWithSuspendedAutomappings;

    public AutoMappingExecutorConfig(List<Map<String, Object>> data, String processId, String activityId) {
        this.data = data;
        this.processId = processId;
        this.activityId = activityId;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public boolean isOverrideCurrentGridValues() {
        return overrideCurrentGridValues;
    }

    public void setOverrideCurrentGridValues(boolean overrideCurrentGridValues) {
        this.overrideCurrentGridValues = overrideCurrentGridValues;
    }

    public Set<String> getDataChoosersWithSuspendedAutomappings() {
        return dataChoosersWithSuspendedAutomappings;
    }

    public void setDataChoosersWithSuspendedAutomappings(Set<String> dataChoosersWithSuspendedAutomappings) {
        this.dataChoosersWithSuspendedAutomappings = dataChoosersWithSuspendedAutomappings;
    }
}
