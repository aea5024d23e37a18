/* Stand-in for the workflow platform (see README): archive files on disk. The stand-in archive keeps a file's
 * bytes in pm_files; GetFile writes them to <ArchiveFilesPath>/<class id>/<file id><extension of its name> (Shark.conf
 * ArchiveFilesPath, by default the folder workflow-archive in the system's temporary folder), where
 * the older code reads them (the file's path ends with the separator). */
package com.talrarex.database.files;

import com.valdador.pwfl.database.DataSourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.springframework.jdbc.core.JdbcTemplate;

public class FilesManager {

    static File archiveFolder() {
        File configured = Shark.getInstance().getPathProperty("ArchiveFilesPath");
        return configured != null ? configured : new File(System.getProperty("java.io.tmpdir"), "workflow-archive");
    }

    /** @return the file, written out to its place on disk, or null */
    public Files GetFile(Long fileId) {
        JdbcTemplate jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT docclassid, filename, description, uploader, data, created FROM pm_files WHERE id = ?", fileId);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> row = rows.get(0);
        byte[] data = row.get("data") == null ? new byte[0] : (byte[]) row.get("data");
        File folder = new File(archiveFolder(), String.valueOf(row.get("docclassid")));
        String fileName = (String) row.get("filename");
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        File file = new File(folder, fileId + (dot < 0 ? "" : fileName.substring(dot)));
        try {
            folder.mkdirs();
            File temp = File.createTempFile("file-" + fileId + "-", ".part", folder);
            java.nio.file.Files.write(temp.toPath(), data);
            java.nio.file.Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Timestamp created = (Timestamp) row.get("created");
        return new Files(fileId, folder.getPath() + File.separator, file.getName(), (String) row.get("description"), (String) row.get("filename"),
                (String) row.get("uploader"), data.length, created == null ? null : new Date(created.getTime()));
    }
}
