/* Stand-in for the workflow platform (see README): a file sent with a mail under a name. */
package com.valdador.pwfl.administration.email;

import java.io.File;

public class EmailAttachment {

    private final File file;
    private final String name;

    public EmailAttachment(File file, String name) {
        this.file = file;
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }
}
