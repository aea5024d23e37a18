/* Stand-in for the workflow platform (see README): an XPDL package: its id and its workflow processes by id. */
package org.enhydra.shark.xpdl.elements;

import java.util.LinkedHashMap;
import java.util.Map;

public class Package {

    private final Map<String, WorkflowProcess> processes = new LinkedHashMap<String, WorkflowProcess>();
    private final WorkflowProcesses workflowProcesses = new WorkflowProcesses(this);
    private String id;

    public Package() {
    }

    public Package(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Adds the process; the process's parent becomes this package's workflow processes. */
    public void addWorkflowProcess(WorkflowProcess process) {
        processes.put(process.getId(), process);
        process.setParent(workflowProcesses);
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        return processes.get(id);
    }
}
