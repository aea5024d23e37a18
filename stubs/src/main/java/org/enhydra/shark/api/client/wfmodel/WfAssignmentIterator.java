/* Stand-in for the workflow platform (see README): the assignments of an activity. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

public interface WfAssignmentIterator {

    int how_many() throws BaseException;

    WfAssignment get_next_object() throws BaseException;
}
