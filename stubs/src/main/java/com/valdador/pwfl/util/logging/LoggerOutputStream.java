/* Stand-in for the workflow platform (see README): an output stream that writes each line to a logger (debug). */
package com.valdador.pwfl.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

public class LoggerOutputStream extends OutputStream {

    private final Logger logger;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LoggerOutputStream(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void write(int b) {
        if (b == '\n') {
            flush();
        } else {
            line.write(b);
        }
    }

    @Override
    public void flush() {
        if (line.size() > 0) {
            logger.debug(new String(line.toByteArray(), StandardCharsets.UTF_8).replace("\r", ""));
            line.reset();
        }
    }
}
