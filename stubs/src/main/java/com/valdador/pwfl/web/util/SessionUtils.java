/* Stand-in for the workflow platform (see README): the signed-in user of the current request. */
package com.valdador.pwfl.web.util;

import com.valdador.pwfl.administration.user.UserContext;

public class SessionUtils {

    public static String getLoggedUserName() {
        return UserContext.current() == null ? null : UserContext.current().getUserName();
    }
}
