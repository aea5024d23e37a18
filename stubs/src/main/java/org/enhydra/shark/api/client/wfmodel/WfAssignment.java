/* Stand-in for the workflow platform (see README): an activity assigned to a user (assignmentstable). */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public interface WfAssignment {

    /** Whether the user has taken the activity on. */
    boolean get_accepted_status() throws BaseException;

    boolean get_accepted_status(SharkTransaction st) throws BaseException;

    void set_accepted_status(SharkTransaction st, boolean accepted) throws BaseException;

    WfActivity activity() throws BaseException;

    WfActivity activity(SharkTransaction st) throws BaseException;

    WfResource assignee() throws BaseException;

    WfResource assignee(SharkTransaction st) throws BaseException;

    /** Gives the activity to another user. */
    void set_assignee(SharkTransaction st, WfResource assignee) throws BaseException;
}
