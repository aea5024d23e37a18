/* Stand-in for the workflow platform (see README): the older file store, over the archive: a file
 * lies on disk in the archive folder under its system name (see WfFile). */
package com.talrarex.database.files;

import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.SpringContext;

public class FilesManager {

    /** @return the file, or null */
    public Files GetFile(long id) {
        WfFile file = SpringContext.getBean(FileService.class).getFile(id);
        return file == null ? null : new Files(file.getSystemFileName(), file.getPath(), file.getFileName());
    }
}
