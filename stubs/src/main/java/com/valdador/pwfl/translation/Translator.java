/* Stand-in for the workflow platform (see README): translates the components' message keys.
 * The keys are read from every "translations.properties" on the classpath (each plug-in folder
 * brings its own); a key without a translation is shown as itself. */
package com.valdador.pwfl.translation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

public class Translator {

    private static Properties translations;

    private static synchronized Properties translations() {
        if (translations == null) {
            Properties all = new Properties();
            try {
                Enumeration<URL> files = Translator.class.getClassLoader().getResources("translations.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        all.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the translations", e);
            }
            translations = all;
        }
        return translations;
    }

    public String getMessage(String key) {
        return translations().getProperty(key, key);
    }
}
