/* Stand-in for the workflow platform (see README): activities found by the engine. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public interface WfActivityIterator {

    int how_many() throws BaseException;

    int how_many(SharkTransaction st) throws BaseException;

    WfActivity get_next_object() throws BaseException;

    WfActivity get_next_object(SharkTransaction st) throws BaseException;
}
