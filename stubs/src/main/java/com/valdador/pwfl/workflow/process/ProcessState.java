/* Stand-in for the workflow platform (see README): the states of processes and activities. */
package com.valdador.pwfl.workflow.process;

public final class ProcessState {

    public static final String OPEN_RUNNING = "open.running";
    public static final String CLOSED_COMPLETED = "closed.completed";
    public static final String CLOSED_ABORTED = "closed.aborted";

    public static boolean isOpen(String state) {
        return state != null && state.startsWith("open");
    }

    private ProcessState() {
    }
}
