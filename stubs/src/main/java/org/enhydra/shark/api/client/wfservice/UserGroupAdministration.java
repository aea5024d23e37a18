/* Stand-in for the workflow platform (see README): the engine's users (usertable). */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

public interface UserGroupAdministration {

    void setPassword(String userName, String password) throws BaseException;

    String getUserEMailAddress(String userName) throws BaseException;

    /** The user's first and last name. */
    String getUserRealName(String userName) throws BaseException;

    boolean doesUserExist(String userName) throws BaseException;

    boolean doesGroupExist(String groupName) throws BaseException;
}
