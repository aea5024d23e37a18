/* Stand-in for the workflow platform (see README): an XPDL package: its workflow processes by id. */
package org.enhydra.shark.xpdl.elements;

import java.util.LinkedHashMap;
import java.util.Map;

public class Package {

    private final Map<String, WorkflowProcess> processes = new LinkedHashMap<String, WorkflowProcess>();

    public void addWorkflowProcess(WorkflowProcess process) {
        processes.put(process.getId(), process);
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        return processes.get(id);
    }
}
