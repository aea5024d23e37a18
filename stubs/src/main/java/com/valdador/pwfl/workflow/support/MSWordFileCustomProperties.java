/* Stand-in for the workflow platform (see README): writes the document's custom
 * properties into a Word file; the stand-in archive keeps none, so the stream comes back as it is. */
package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;

import java.io.InputStream;

public class MSWordFileCustomProperties {

    public static InputStream addProperties(InputStream in, WfFile file) {
        return in;
    }
}
