/* Stand-in for the workflow platform (see README): the engine's manager of a process definition, named by the
 * deployed definition's name. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;

public interface WfProcessMgr {

    String name(SharkTransaction st);
}
