/* Stand-in for the workflow platform (see README): the environment's settings: a Java system property, else an
 * environment variable. */
package com.valdador.pwfl.config;

public class Environment {

    public static String get(String name) {
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }
}
