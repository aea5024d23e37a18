/* Stand-in for the workflow platform (see README): the signed-in user of the current request
 * (session attribute "username"), or of the current thread outside a request. */
package com.valdador.pwfl.web.util;

import com.valdador.pwfl.administration.user.UserContext;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SessionUtils {

    /** The user name, or null when no user is signed in. */
    public static String getLoggedUserName() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpSession session = attributes == null ? null : attributes.getRequest().getSession(false);
        if (session != null && session.getAttribute("username") != null) {
            return (String) session.getAttribute("username");
        }
        return UserContext.current() == null ? null : UserContext.current().getUserName();
    }
}
