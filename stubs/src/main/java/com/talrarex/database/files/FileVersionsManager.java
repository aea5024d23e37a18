/* Stand-in for the workflow platform (see README): versions and removal of archive documents. */
package com.talrarex.database.files;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.ArchiveStorage;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.SpringContext;

public class FileVersionsManager {

    private static ArchiveStorage storage() {
        return SpringContext.getBean(ArchiveStorage.class);
    }

    /** The stand-in archive makes each stored file the first version of its document. */
    public static void setFileAsFirstVersion(Long fileId, String userName) {
    }

    /** Deletes the document with all its versions; false when it is not there. */
    public boolean removeDocument(Long fileId, String docClassId, String documentId, Object event) {
        return HibernateUtil.inTransaction(session -> {
            WfFile file = storage().file(fileId);
            if (file == null) {
                return false;
            }
            storage().deleteAllVersions(file);
            return true;
        });
    }

    /**
     * The newest version of the file's document in the class, when the user may read that class;
     * null otherwise.
     */
    public DocumentData findNewestVersion(Long fileId, String userName, String docClassId) {
        if (Authorization.CheckRight("System.Archive.DocClasses." + docClassId, userName, false) == -1) {
            return null;
        }
        WfDocument document = HibernateUtil.inTransaction(session -> {
            WfFile file = storage().file(fileId);
            if (file == null) {
                return null;
            }
            java.util.List<WfFile> versions = storage().versionsOf(file);
            return storage().documentOfFile(Long.valueOf(docClassId), versions.get(versions.size() - 1).getId());
        });
        return document == null ? null : new DocumentData(document);
    }
}
