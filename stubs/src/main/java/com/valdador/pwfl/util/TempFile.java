/* Stand-in for the workflow platform (see README): a new empty file in the temporary directory. */
package com.valdador.pwfl.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class TempFile {

    private final File file;

    public TempFile() {
        try {
            file = File.createTempFile("pwfl", ".tmp");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public File getFile() {
        return file;
    }
}
