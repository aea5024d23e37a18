/* Stand-in for the workflow platform (see README): system parameters, set in Shark.conf under their keys. */
package com.valdador.pwfl.administration.configuration;

import org.enhydra.shark.Shark;

public class SystemProperties {

    public static String getString(DefinedSystemParameter parameter) {
        return Shark.getInstance().getProperties().getProperty(parameter.getKey(), parameter.getDefaultValue());
    }

    /** A system parameter by its key; null when it is not set. */
    public static String getString(String key) {
        return Shark.getInstance().getProperties().getProperty(key);
    }

    public static Boolean getBoolean(DefinedSystemParameter parameter) {
        return Boolean.valueOf(getString(parameter));
    }

    public static Long getLong(DefinedSystemParameter parameter) {
        String value = getString(parameter);
        return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
    }
}
