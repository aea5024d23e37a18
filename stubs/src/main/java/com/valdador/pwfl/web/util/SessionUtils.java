/* Stand-in for the workflow platform (see README): the signed-in user of the current request. */
package com.valdador.pwfl.web.util;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;

public class SessionUtils {

    /** The user name, or null when no user is signed in on this thread. */
    public static String getLoggedUserName() {
        UserInfo user = UserContext.current();
        return user == null ? null : user.getUserName();
    }
}
