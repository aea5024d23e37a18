/* Stand-in for the workflow platform (see README): archive files: reading, contents, check-out and check-in of new versions. */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.InputStream;

public interface FileService {

    WfFile getFile(Long fileId, String... fetch);

    void checkOut(Long fileId, String userName);

    /** Stores the definition as the next version of the checked-out file; returns the new file's id. */
    Long checkIn(DocumentDefinition definition, Long fileId, String comment);

    /** The file's place in its document's version chain. */
    WfFileVersion getVersionForFile(Long fileId);

    InputStream getFileInputStream(Long fileId);

    FileSaver getFileSaver();

    /** Deletes the document the file belongs to: all its versions, index values and process links. */
    void deleteFile(Long fileId);

    /** Writes index values (by index id) into the file's document. */
    void changeFileIndexes(Long fileId, java.util.Map<Long, Object> indexes);
}
