/* Stand-in for the workflow platform (see README): the engine settings (Shark.conf) handed to its plug-ins. */
package org.enhydra.shark.api.internal.working;

import java.util.Properties;

public class CallbackUtilities {

    private final Properties properties;

    public CallbackUtilities(Properties properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }
}
