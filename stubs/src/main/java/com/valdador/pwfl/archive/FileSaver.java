/* Stand-in for the workflow platform (see README): stores a new archive file; its index row comes later
 * (the SOAP service's SaveIndeciesInArchive). */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

public interface FileSaver {

    /** Stores the definition's bytes as a file of its class; returns the file's id. */
    Long addFile(DocumentDefinition definition);
}
