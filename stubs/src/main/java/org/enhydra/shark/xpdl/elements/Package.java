/* Stand-in for the workflow platform (see README): an XPDL package: its id, the engine's version of it and its
 * workflow processes by id. */
package org.enhydra.shark.xpdl.elements;

import java.util.LinkedHashMap;
import java.util.Map;

public class Package {

    private final Map<String, WorkflowProcess> processes = new LinkedHashMap<String, WorkflowProcess>();
    private final WorkflowProcesses workflowProcesses = new WorkflowProcesses(this);
    private String id;
    private String internalVersion;

    public Package() {
    }

    public Package(String id) {
        this.id = id;
    }

    public Package(String id, String internalVersion) {
        this.id = id;
        this.internalVersion = internalVersion;
    }

    public String getId() {
        return id;
    }

    public String getInternalVersion() {
        return internalVersion;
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
