/* Stand-in for the workflow platform (see README): translates the components' message keys.
 * The keys are read from every "translations*.properties" on the classpath (each plug-in folder
 * brings its own); a key without a translation is shown as itself. */
package com.valdador.pwfl.translation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class Translator {

    private static Properties translations;

    private static synchronized Properties translations() {
        if (translations == null) {
            Properties all = new Properties();
            try {
                for (Resource file : new PathMatchingResourcePatternResolver(Translator.class.getClassLoader())
                        .getResources("classpath*:translations*.properties")) {
                    try (InputStream in = file.getInputStream()) {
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
