/* Stand-in for the workflow platform (see README): the full-text index of a document class: a folder with one
 * entry (<file id>.idx, a properties file) a file, holding its document, class and text. */
package com.talrarex.util.FullTextSearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class IndexFiles {

    /** Indexes the text of the file (read as UTF-8). */
    public static void addFile(String indexPath, String filePath, String fileId, String documentId, String docClassId) throws IOException {
        Properties entry = new Properties();
        entry.setProperty("file", fileId);
        entry.setProperty("document", documentId);
        entry.setProperty("docclass", docClassId);
        entry.setProperty("content", new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8));
        File folder = new File(indexPath);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, fileId + ".idx"))) {
            entry.store(out, null);
        }
    }

    public static void deleteFile(String indexPath, String fileId) {
        new File(indexPath, fileId + ".idx").delete();
    }

    static Properties read(File entry) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(entry)) {
            properties.load(in);
        }
        return properties;
    }
}
