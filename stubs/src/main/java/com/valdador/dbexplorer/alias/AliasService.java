/* Stand-in for the workflow platform (see README): the database explorer's aliases, read from dbexplorer.properties on the classpath. */
package com.valdador.dbexplorer.alias;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The settings file lists the alias names in {@code aliases} (separated by commas) and, for each
 * name, {@code alias.<name>.url}, {@code alias.<name>.user}, {@code alias.<name>.password} and
 * optionally {@code alias.<name>.driver}.
 */
public class AliasService {

    public static final String SETTINGS_FILE = "dbexplorer.properties";

    private List<Alias> aliases;

    public synchronized List<Alias> getAliases() {
        if (aliases == null) {
            aliases = Collections.unmodifiableList(read(load()));
        }
        return aliases;
    }

    public Alias getAlias(String name) {
        for (Alias alias : getAliases()) {
            if (alias.getName().equals(name)) {
                return alias;
            }
        }
        return null;
    }

    private static Properties load() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = AliasService.class.getClassLoader();
        }
        Properties properties = new Properties();
        try (InputStream in = loader.getResourceAsStream(SETTINGS_FILE)) {
            if (in == null) {
                throw new IllegalStateException("No " + SETTINGS_FILE + " on the classpath");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
        }
        return properties;
    }

    private static List<Alias> read(Properties properties) {
        List<Alias> result = new ArrayList<Alias>();
        String names = properties.getProperty("aliases", "");
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            String prefix = "alias." + name + ".";
            String url = properties.getProperty(prefix + "url");
            if (url == null || url.trim().isEmpty()) {
                throw new IllegalStateException(SETTINGS_FILE + ": alias " + name + " has no url");
            }
            result.add(new Alias(name, url.trim(), properties.getProperty(prefix + "user"),
                    properties.getProperty(prefix + "password"), properties.getProperty(prefix + "driver")));
        }
        return result;
    }
}
