/* Stand-in for the workflow platform (see README): the process simulation module (not part of the stand-in). */
package com.talrarex.util.bpmn;

public class BPMNController {

    public static boolean isProcessSimulationAvailable() {
        return false;
    }
}
