/* Stand-in for the workflow platform (see README): an engine process. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;

public interface WfProcess {

    String name(SharkTransaction transaction);
}
