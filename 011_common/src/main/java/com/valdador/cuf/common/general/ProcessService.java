/*
 * Wraps the platform finders and services behind simple calls for the custom components.
 * getProcessesIds turns pairs of variable names and text values into typed index filters and
 * returns the ids of the matching processes. getActivities wraps each platform activity, with its
 * variables, in the common Activity schema. setProcessContext hands a variable map back to the
 * platform process service. The methods share only the injected beans and keep no state of their
 * own.
 */
package com.valdador.cuf.common.general;

import com.valdador.cuf.common.general.schemas.Activity;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds processes by variable values and reads and writes their activities' variables.
 */
@Service
public class ProcessService {

    @Autowired
    private ProcessFinder processFinder;
    @Autowired
    private ActivityFinder activityFinder;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private com.valdador.pwfl.workflow.process.ProcessService processService;
    @Autowired
    private VariableFactory variableFactory;

    /**
     * Ids of the processes of a definition whose variables[i] equals values[i] for every i; with
     * empty arrays, every process of the definition.
     */
    public List<String> getProcessesIds(String processDefId, String[] variables, String[] values) throws ParseException {
        List<IndexFilter> filters = new ArrayList<IndexFilter>();
        List<String> ids = new ArrayList<String>();
        Map<String, Variable> types = null;
        // values must be at least as long as variables; a null or empty variables array skips the
        // loop, so the search runs with no filters.
        for (int i = 0; variables != null && i < variables.length; i++) {
            if (types == null) {
                // Types are read once, from the first process the unfiltered search returns, and
                // that process's variable set stands for the whole definition; with no process at
                // all nothing can match and the empty list is returned.
                List<Process> all = processFinder.findByIndexes(processDefId, filters);
                if (all.isEmpty()) {
                    return ids;
                }
                types = variableFactory.createVariables(all.get(0).getProcessId(), null, new HashMap<String, Object>(), true);
            }
            Variable variable = types.get(variables[i]);
            if (variable == null) {
                // The error offset of the ParseException is the index of the unknown name, e.g. 1
                // for variables {"amount", "bogus"}.
                throw new ParseException("No variable " + variables[i] + " in process " + processDefId, i);
            }
            // DataConverter converts the text value according to the variable's type before it
            // becomes the filter value.
            filters.add(new SimpleIndexFilter(variables[i], DataConverter.stringToObject(values[i], variable.getType())));
        }
        for (Process process : processFinder.findByIndexes(processDefId, filters)) {
            ids.add(process.getProcessId());
        }
        return ids;
    }

    /** The activities of a process, the closed ones too when asked, each with its variables. */
    public List<Activity> getActivities(String processId, boolean includeClosed) {
        List<Activity> activities = new ArrayList<Activity>();
        for (com.valdador.pwfl.workflow.activity.Activity activity : activityFinder.findByProcessId(processId)) {
            // Closed activities are kept only with includeClosed; each kept activity costs a
            // separate context read.
            boolean open = ProcessState.isOpen(activity.getState());
            if (open || includeClosed) {
                activities.add(new Activity(processId, activity.getActivityId(), activity.getActivityDefinitionId(),
                        activity.getName(), open, activityService.getActivityContext(processId, activity.getActivityId())));
            }
        }
        return activities;
    }

    public void setProcessContext(String processId, Map<String, Object> context) {
        processService.setProcessContext(processId, context);
    }
}
