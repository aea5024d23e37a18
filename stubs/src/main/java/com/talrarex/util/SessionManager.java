/* Stand-in for the workflow platform (see README): keeps the open HTTP sessions. */
package com.talrarex.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

public class SessionManager {

    private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

    public static void onCreate(HttpSessionEvent event) {
        sessions.put(event.getSession().getId(), event.getSession());
    }

    public static void onDestroy(HttpSessionEvent event) {
        sessions.remove(event.getSession().getId());
    }

    /** Sessions with a logged-in user. */
    public static int getLoggedInCount() {
        int count = 0;
        for (HttpSession session : sessions.values()) {
            try {
                if (session.getAttribute("username") != null) {
                    count++;
                }
            } catch (IllegalStateException invalidated) {
                // the session ended meanwhile
            }
        }
        return count;
    }
}
