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

    /** What a document action did: the document, and the file the new one became a version of (0 for none). */
    public static class DocumentActionResult {

        private final long documentId;
        private final long parentFileId;

        public DocumentActionResult(long documentId, long parentFileId) {
            this.documentId = documentId;
            this.parentFileId = parentFileId;
        }
    }

    private static ArchiveStorage storage() {
        return SpringContext.getBean(ArchiveStorage.class);
    }

    /** The stand-in archive makes each stored file the first version of its document. */
    public static void setFileAsFirstVersion(Long fileId, String userName) {
    }

    /**
     * Makes the stored file the next version of the parent's document; false when either file is missing or the parent
     * is not the newest version.
     */
    public boolean setExistingFileAsNewVersion(long parentFileId, long fileId, String userName, String docClassId) {
        return HibernateUtil.inTransaction(session -> {
            WfFile parent = storage().file(parentFileId);
            WfFile file = storage().file(fileId);
            if (parent == null || file == null || !storage().isNewest(parent)) {
                return false;
            }
            com.valdador.pwfl.archive.WfFileVersion version = file.getVersion() != null ? file.getVersion()
                    : new com.valdador.pwfl.archive.WfFileVersion();
            version.setFile(file);
            version.setParentFile(parent);
            version.setNewestFile(file);
            version.setVersion(parent.getVersion() == null ? 2 : parent.getVersion().getVersion() + 1);
            session.saveOrUpdate(version);
            session.createQuery("UPDATE WfFileVersion v SET v.newestFile = :newest WHERE v.newestFile = :previous")
                    .setParameter("newest", file)
                    .setParameter("previous", parent)
                    .executeUpdate();
            return true;
        });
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
