/* Stand-in for the workflow platform (see README): a process instance. */
package com.valdador.pwfl.workflow.process;

public interface Process {

    String getProcessId();

    String getName();

    String getState();

    ProcessDefinition getProcessDefinition();
}
