/*
 * Checks which script paths ExternalJavaScripts finds in a temporary folder tree shaped like the
 * web application's.
 */
package com.talrarex.util.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExternalJavaScriptsTest {

    @Test
    void theFormHeaderGetsTheScriptsOfTheExternalFolder() throws Exception {
        Platform.harness();
        // The folder ends in scripts/external/desktop, the part the returned paths start from.
        File root = new File(Files.createTempDirectory("webapp").toFile(), "scripts/external/desktop");
        new File(root, "sub").mkdirs();
        for (String name : new String[] {"a.js", "notes.txt", "sub/b.js"}) {
            Files.writeString(new File(root, name).toPath(), "");
        }
        // only .js files, under their path from scripts/external/desktop; subfolders only when asked
        List<String> all = Arrays.asList(ExternalJavaScripts.getScriptsURIs(root.getPath(), true));
        // Sorted because the order of a directory listing is not fixed.
        all.sort(null);
        assertEquals(List.of("scripts/external/desktop/a.js", "scripts/external/desktop/sub/b.js"), all);
        assertEquals(List.of("scripts/external/desktop/a.js"), Arrays.asList(ExternalJavaScripts.getScriptsURIs(root.getPath(), false)));
    }
}
