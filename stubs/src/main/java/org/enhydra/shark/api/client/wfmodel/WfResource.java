/* Stand-in for the workflow platform (see README): a user as the engine knows it. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public interface WfResource {

    String resource_key() throws BaseException;

    String resource_key(SharkTransaction st) throws BaseException;

    /** Whether the assignment is this user's. */
    boolean is_member_of_work_items(WfAssignment assignment) throws BaseException;

    /** Whether the assignment is one of the user's work items (his, of an open activity). */
    boolean is_member_of_work_items(SharkTransaction st, WfAssignment assignment) throws BaseException;
}
