/* Stand-in for the workflow platform (see README): a new empty temporary file, deleted by delete(). */
package com.valdador.pwfl.util;

import java.io.File;
import java.io.IOException;

public class TempFile {

    private final File file;

    public TempFile() {
        try {
            file = File.createTempFile("pwfl", ".tmp");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create a temporary file", e);
        }
    }

    public File getFile() {
        return file;
    }

    public java.io.InputStream getInputStream() throws java.io.FileNotFoundException {
        return new java.io.FileInputStream(file);
    }

    public void delete() {
        file.delete();
    }
}
