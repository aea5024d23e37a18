/*
 * Exercises ArchiveManager's file upload and lookup calls against one document class,
 * acc_invoices_archive, which is created once before all tests with two indexes, Numer and Tytul.
 * The setup keeps the class id and both index ids in static fields. The helpers use those ids to
 * build the names of the class's index table and columns, and the tests use them to build mapping
 * strings of the form "indexId=value;". Each test then checks rows in pm_files, the index table
 * and pm_process_documents directly through the platform's database. Documents are dropped both
 * before and after the class runs, so a run starts from an empty store and leaves one behind.
 */
package com.talrarex.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.api.archive.ArchiveManager;
import com.talrarex.database.DocClassTable;
import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The archive facade (005 com.talrarex.api.archive) on a class acc_invoices_archive with indexes Numer and Tytul. */
class ArchiveManagerTest {

    /**
     * These ids are set only in documentClass and are read by every test and helper, so nothing
     * here works before that setup has run.
     */
    private static long classId;
    private static long number;
    private static long title;

    @BeforeAll
    static void documentClass() throws Exception {
        // The harness must be started before any database or archive call below.
        Platform.harness();
        // Dropping first means files or a class left over from an earlier run cannot break exact
        // checks such as the single fv1.pdf row.
        AccountingFixture.dropDocuments();
        classId = Archive.documentClass("acc_invoices_archive", "Numer", "Tytul");
        // Index ids can be read only once the class exists. They become the keys of the mapping
        // strings: with number 7, the mapping "7=FV/1/2024;" sets Numer.
        number = Archive.index(classId, "Numer");
        title = Archive.index(classId, "Tytul");
    }

    @AfterAll
    static void drop() {
        AccountingFixture.dropDocuments();
    }

    /**
     * Reads both index values of one file as a single row keyed numer and tytul. The names are
     * joined from the ids, so with classId 3, number 7 and title 8 it selects idx0007 and idx0008
     * from pm_idx0003. The query fails if the file has no row.
     */
    private static Map<String, Object> indexes(long fileId) {
        return Platform.db().queryForMap("SELECT idx000" + number + " AS numer, idx000" + title + " AS tytul FROM pm_idx000" + classId
                + " WHERE fileid = ?", fileId);
    }

    /**
     * Returns the stored bytes of a file, so they can be compared with what was uploaded.
     */
    private static byte[] data(long fileId) {
        return Platform.db().queryForObject("SELECT data FROM pm_files WHERE id = ?", byte[].class, fileId);
    }

    @Test
    void addsTheFileToTheArchiveAndTheProcessWithItsIndexes() throws Exception {
        String process = Platform.startProcessOf(AccountingFixture.XPDL, "acc_invoices");
        String activity = Platform.openActivity(process);
        // This is the stream overload. The mapping names each index by its id, and the trailing
        // ';' closes the last entry.
        long fileId = ArchiveManager.AddFileToProcess(process, activity, "acc_invoices_archive", "Faktura",
                number + "=FV/1/2024;" + title + "=Papier;", false, "admin", new ByteArrayInputStream(AccountingFixture.bytes("%PDF-1")),
                "fv1.pdf", false, true);
        // one file, with the bytes, the indexes and the description, attached to the process in the activity
        assertArrayEquals(AccountingFixture.bytes("%PDF-1"), data(fileId));
        // Counting by class and file name, rather than by id, makes a duplicate row for the same
        // upload fail the test.
        assertEquals(1, Platform.db().queryForObject("SELECT count(*) FROM pm_files WHERE docclassid = ? AND filename = 'fv1.pdf'",
                Integer.class, classId));
        assertEquals(Map.of("numer", "FV/1/2024", "tytul", "Papier"), indexes(fileId));
        assertEquals("Faktura", Platform.db().queryForObject("SELECT description FROM pm_files WHERE id = ?", String.class, fileId));
        // Only checks that the links of this process and file include the opened activity.
        assertTrue(Platform.db().queryForList("SELECT activityid FROM pm_process_documents WHERE processid = ? AND fileid = ?", String.class,
                process, fileId).contains(activity));
    }

    @Test
    void archiveRules() throws Exception {
        // from a temporary file, without indexes (blank mapping) and without a process
        File temp = File.createTempFile("acc", ".txt");
        Files.writeString(temp.toPath(), "temp");
        // The path overload reads the file itself. A mapping of one blank is accepted as no
        // indexes, and null process and activity mean no process link.
        long fileId = ArchiveManager.AddFileToProcess(null, null, "acc_invoices_archive", "", " ", false, "admin", temp.getPath(),
                "temp.txt", false, false);
        assertEquals("temp", new String(data(fileId)));
        temp.delete();
        // an index given with an empty value
        long empty = ArchiveManager.AddFileToProcess(null, null, "acc_invoices_archive", "", number + "=FV/2;" + title + "=", false,
                "admin", new ByteArrayInputStream(AccountingFixture.bytes("e")), "e.txt", false, false);
        // An entry that ends in "=" stores an empty string for that index.
        assertEquals(Map.of("numer", "FV/2", "tytul", ""), indexes(empty));
        // the classes, and index ids by exact name
        List<String> names = new ArrayList<String>();
        for (DocClassTable documentClass : ArchiveManager.getAllDocClasses()) {
            names.add(documentClass.getDocClassName());
        }
        assertTrue(names.contains("acc_invoices_archive"));
        // Index ids come back as strings. The name must match exactly: "tytul" in lower case gives
        // "-1", as does an unknown class.
        assertEquals(String.valueOf(title), ArchiveManager.GetIndexIdForDocClass("acc_invoices_archive", "Tytul"));
        assertEquals("-1", ArchiveManager.GetIndexIdForDocClass("acc_invoices_archive", "tytul"));
        assertEquals("-1", ArchiveManager.GetIndexIdForDocClass("acc_no_such_class", "Tytul"));
    }

    @Test
    void errorPaths() {
        // An unknown class name fails with ServiceException.
        assertThrows(ServiceException.class, () -> ArchiveManager.AddFileToProcess(null, null, "acc_no_such_class", "", "", false, "admin",
                new ByteArrayInputStream(new byte[0]), "x", false, false));
        // a mapping entry without '=' or with an id that is not a number
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArchiveManager.AddFileToProcess(null, null, "acc_invoices_archive", "",
                "12", false, "admin", new ByteArrayInputStream(new byte[0]), "x", false, false));
        assertThrows(NumberFormatException.class, () -> ArchiveManager.AddFileToProcess(null, null, "acc_invoices_archive", "",
                "Numer=1", false, "admin", new ByteArrayInputStream(new byte[0]), "x", false, false));
        // With the path overload, a missing file surfaces as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> ArchiveManager.AddFileToProcess(null, null, "acc_invoices_archive", "", "", false,
                "admin", "/no/such/acc/file", "x", false, false));
    }
}
