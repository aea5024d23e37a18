/* Stand-in for the workflow platform (see README): decrypts an archived file. The stand-in archive
 * stores files unencrypted, so the stream comes back as it is. */
package com.valdador.pwfl.workflow.cipher;

import com.valdador.pwfl.archive.WfFile;

import java.io.InputStream;

public class CipherManager {

    public static InputStream decryptFile(InputStream in, WfFile file) {
        return in;
    }
}
