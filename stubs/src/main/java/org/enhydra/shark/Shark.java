/* Stand-in for the workflow platform (see README): the engine's entry point, holding the properties of Shark.conf. */
package org.enhydra.shark;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Shark {

    private static Shark instance;
    private final Properties properties = new Properties();
    private File confFile;

    public static synchronized void configure(File conf) {
        Shark shark = new Shark();
        try (InputStream in = new FileInputStream(conf)) {
            shark.properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read engine configuration " + conf, e);
        }
        shark.confFile = conf.getAbsoluteFile();
        instance = shark;
    }

    public static synchronized void configure(String conf) {
        configure(new File(conf));
    }

    public static synchronized Shark getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The engine is not configured");
        }
        return instance;
    }

    public Properties getProperties() {
        return properties;
    }

    /** A path setting, relative to the folder of Shark.conf unless absolute. */
    public File getPathProperty(String name) {
        String value = properties.getProperty(name);
        if (value == null) {
            return null;
        }
        File file = new File(value);
        return file.isAbsolute() ? file : new File(confFile.getParentFile(), value);
    }

    public org.enhydra.shark.api.client.wfservice.AdminInterface getAdminInterface() {
        return new org.enhydra.shark.api.client.wfservice.AdminInterface();
    }
}
