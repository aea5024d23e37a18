/* Stand-in for the workflow platform (see README): a document found by a document search, with the time its file was stored. */
package com.talrarex.database.files;

import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.WfDocument;

public class ExtendedDocumentData extends DocumentData {

    public ExtendedDocumentData(WfDocument document) {
        super(document);
    }

    /** When the file was stored. */
    public java.util.Date getDate() {
        return new org.springframework.jdbc.core.JdbcTemplate(com.valdador.pwfl.database.DataSourceFactory.getDataSource())
                .queryForObject("SELECT created FROM pm_files WHERE id = ?", java.sql.Timestamp.class, getLFileId());
    }
}
