/* Stand-in for the workflow platform (see README): an INI file: [section] headers and key=value lines (';' or
 * '#' starts a comment line), read when made; a file that is not there reads as empty. */
package com.talrarex.ini;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class INIFile {

    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    public INIFile(String path) {
        Path file = Paths.get(path);
        if (!Files.isRegularFile(file)) {
            return;
        }
        Map<String, String> section = null;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith(";") || text.startsWith("#")) {
                    continue;
                }
                if (text.startsWith("[") && text.endsWith("]")) {
                    section = new LinkedHashMap<String, String>();
                    sections.put(text.substring(1, text.length() - 1).trim(), section);
                } else if (section != null && text.contains("=")) {
                    section.put(text.substring(0, text.indexOf('=')).trim(), text.substring(text.indexOf('=') + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String[] getAllSectionNames() {
        return sections.keySet().toArray(new String[0]);
    }

    /** The value, or null when the section or key is not there. */
    public String getStringProperty(String section, String key) {
        Map<String, String> values = sections.get(section);
        return values == null ? null : values.get(key);
    }
}
