/* Stand-in for the workflow platform (see README): the user of the current request's thread. */
package com.valdador.pwfl.administration.user;

public class UserContext {

    private static final ThreadLocal<UserInfo> current = new ThreadLocal<UserInfo>();

    public static void activate(UserInfo user) {
        current.set(user);
    }

    public static void deactivate() {
        current.remove();
    }

    public static UserInfo current() {
        return current.get();
    }
}
