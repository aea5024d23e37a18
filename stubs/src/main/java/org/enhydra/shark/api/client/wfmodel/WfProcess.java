/* Stand-in for the workflow platform (see README): the engine's handle on a running process. */
package org.enhydra.shark.api.client.wfmodel;

public class WfProcess {

    private final String key;

    public WfProcess(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
