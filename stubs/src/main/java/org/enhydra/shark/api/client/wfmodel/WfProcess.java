/* Stand-in for the workflow platform (see README): the engine's handle on a running process. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;

public class WfProcess {

    private final String key;
    private final String name;

    public WfProcess(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String key() {
        return key;
    }

    public String name(SharkTransaction transaction) {
        return name;
    }
}
