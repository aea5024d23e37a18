/* Stand-in for the workflow platform (see README): processes and their variables. */
package com.valdador.pwfl.workflow.process;

import java.util.Map;

public interface ProcessService {

    /** @param joins associations to fetch with the process (ignored: they are always there) */
    Process getProcess(String processId, String... joins);

    Map<String, Object> getProcessContext(String processId);

    void setProcessContext(String processId, Map<String, Object> context);

    ProcessDefinition getProcessDefinition(String processDefId);
}
