/* Stand-in for the workflow platform (see README): a document found by a document search, with the time its file
 * was stored, its file's version state, whether it is the newest version and the user viewing it. */
package com.talrarex.database.files;

import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.WfDocument;

public class ExtendedDocumentData extends DocumentData {

    private FileVersions fileVersions;
    private boolean newest;
    private String currentUser;

    public ExtendedDocumentData(WfDocument document) {
        super(document);
    }

    /** When the file was stored. */
    public java.util.Date getDate() {
        return new org.springframework.jdbc.core.JdbcTemplate(com.valdador.pwfl.database.DataSourceFactory.getDataSource())
                .queryForObject("SELECT created FROM pm_files WHERE id = ?", java.sql.Timestamp.class, getLFileId());
    }

    public FileVersions getFileVersions() {
        return fileVersions;
    }

    public void setFileVersions(FileVersions fileVersions) {
        this.fileVersions = fileVersions;
    }

    public boolean isNewest() {
        return newest;
    }

    public void setNewest(boolean newest) {
        this.newest = newest;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }
}
