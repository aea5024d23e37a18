/* Stand-in for the workflow platform (see README): the opened files (pm_openedfiles). */
package com.talrarex.database.files;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class OpenedFilesManager {

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    /** The user's record of the file in that session, or null. */
    public static OpenedFile isOpen(Long fileId, String userName, String sessionId) {
        List<OpenedFile> found = jdbc().query("SELECT id, fileid, username, filename, sessionid, dateofopen FROM pm_openedfiles "
                + "WHERE fileid = ? AND username = ? AND sessionid = ?", (rs, i) -> {
                    OpenedFile file = new OpenedFile();
                    file.setId(rs.getLong(1));
                    file.setFileId(rs.getLong(2));
                    file.setUsername(rs.getString(3));
                    file.setFileName(rs.getString(4));
                    file.setSessionId(rs.getString(5));
                    file.setDateOfOpen(rs.getTimestamp(6));
                    return file;
                }, fileId, userName, sessionId);
        return found.isEmpty() ? null : found.get(0);
    }

    public static void save(OpenedFile file) {
        file.setId(jdbc().queryForObject("INSERT INTO pm_openedfiles (fileid, username, filename, sessionid, dateofopen) "
                + "VALUES (?, ?, ?, ?, ?) RETURNING id", Long.class, file.getFileId(), file.getUsername(), file.getFileName(),
                file.getSessionId(), new Timestamp(file.getDateOfOpen().getTime())));
    }

    public static void update(OpenedFile file) {
        jdbc().update("UPDATE pm_openedfiles SET fileid = ?, username = ?, filename = ?, sessionid = ?, dateofopen = ? WHERE id = ?",
                file.getFileId(), file.getUsername(), file.getFileName(), file.getSessionId(),
                new Timestamp(file.getDateOfOpen().getTime()), file.getId());
    }
}
