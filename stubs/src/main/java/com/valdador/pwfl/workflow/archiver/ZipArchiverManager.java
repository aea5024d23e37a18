/* Stand-in for the workflow platform (see README): unpacks an archived file. The stand-in archive
 * stores files unpacked, so the stream comes back as it is. */
package com.valdador.pwfl.workflow.archiver;

import com.valdador.pwfl.archive.WfFile;

import java.io.InputStream;

public class ZipArchiverManager {

    public static InputStream uncompress(InputStream in, WfFile file) {
        return in;
    }
}
