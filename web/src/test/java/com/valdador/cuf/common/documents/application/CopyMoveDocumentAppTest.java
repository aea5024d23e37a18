/*
 * Checks copy-move-document-app, which copies or moves documents, versions and mapped index values
 * from one document class to another. Each test gets new source and target classes named with a
 * time-based suffix and a new process; run prepends the two class ids to the test's own
 * parameters. Results are read straight from the database: files lists every version of a class
 * with its content, comment and process link, and index reads one index value of a document's
 * newest version.
 */
package com.valdador.cuf.common.documents.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CopyMoveDocumentAppTest {

    private long source;
    private long target;
    private String process;

    @BeforeAll
    static void clean() throws Exception {
        Platform.harness();
        // Removes classes from earlier runs once; within a run the per-test suffix already keeps
        // names apart.
        Archive.drop("doc_cm_");
    }

    @BeforeEach
    void classes() throws Exception {
        // Base-36 nanoTime makes each test's class names distinct while keeping the "doc_cm_"
        // prefix the class-wide drop matches.
        String suffix = Long.toString(System.nanoTime(), 36);
        source = Archive.documentClass("doc_cm_src_" + suffix, "No", "Note");
        target = Archive.documentClass("doc_cm_dst_" + suffix, "Number", "Remark");
        process = Platform.startProcess();
    }

    /**
     * Builds a map from alternating Long id and value arguments; a later duplicate id overwrites
     * an earlier one, a non-Long key throws ClassCastException and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<Long, Object> values(Object... idAndValue) {
        Map<Long, Object> values = new HashMap<Long, Object>();
        for (int i = 0; i < idAndValue.length; i += 2) {
            values.put((Long) idAndValue[i], idAndValue[i + 1]);
        }
        return values;
    }

    /** The class's files, document by document and oldest first: "name:content:version:comment:attached". */
    private List<String> files(long documentClass) {
        // Each row is file name, data decoded as UTF-8, version, comment or "-", and whether the
        // file is linked to this process, which PostgreSQL renders as true or false; ordering by
        // newestfileid then version keeps each document's versions together, oldest first.
        return Platform.db().queryForList("SELECT f.filename || ':' || convert_from(f.data, 'UTF8') || ':' || v.version || ':' "
                + "|| coalesce(v.comment, '-') || ':' || EXISTS (SELECT 1 FROM pm_process_documents l WHERE l.fileid = f.id AND l.processid = ?) "
                + "FROM pm_files f JOIN pm_file_versions v ON v.fileid = f.id WHERE f.docclassid = ? ORDER BY v.newestfileid, v.version",
                String.class, process, documentClass);
    }

    private static String index(long documentClass, long index, String fileName) {
        // Table and column names are built from the ids; only the row whose file is its own newest
        // version is read, and queryForObject throws unless exactly one such row matches the name.
        return Platform.db().queryForObject("SELECT i.idx000" + index + " FROM pm_idx000" + documentClass + " i JOIN pm_files f "
                + "ON f.id = i.fileid JOIN pm_file_versions v ON v.fileid = f.id WHERE f.filename = ? AND v.newestfileid = f.id",
                String.class, fileName);
    }

    private void run(String... parameters) throws Exception {
        String[] all = new String[parameters.length + 2];
        all[0] = "doc-class-src=" + source;
        all[1] = "doc-class-to=" + target;
        System.arraycopy(parameters, 0, all, 2, parameters.length);
        Platform.run(Kind.APPLICATION, "copy-move-document-app", process, all);
    }

    @Test
    void copiesEveryVersionWithTheMappedIndexes() throws Exception {
        long no = Archive.index(source, "No");
        long note = Archive.index(source, "Note");
        WfDocument invoice = Archive.add(source, "a.pdf", process, null, values(no, "F/1", note, "first"));
        // The second version sets only No; the assertions expect Note's first value to reach
        // Remark unchanged.
        Archive.newVersion(invoice, "second", values(no, "F/2"));

        // Ids are paired by position: No to Number, Note to Remark.
        run("index-id-class-from=" + no + ";" + note, "index-id-class-to=" + Archive.index(target, "Number") + ";"
                + Archive.index(target, "Remark"));

        // Both versions are copied with their content and comment, and only the newest version is
        // linked to the process.
        assertEquals(List.of("a.pdf:a.pdf:1:-:false", "a.pdf:second:2:v-second:true"), files(target));
        assertEquals("F/2", index(target, Archive.index(target, "Number"), "a.pdf"));
        assertEquals("first", index(target, Archive.index(target, "Remark"), "a.pdf"));
        // Without a mode the source keeps all its rows.
        assertEquals(List.of("a.pdf:a.pdf:1:-:false", "a.pdf:second:2:v-second:true"), files(source));
    }

    @Test
    void movingDeletesTheSourceDocument() throws Exception {
        Archive.add(source, "a.pdf", process, null, Map.of());

        run("mode=MOVING");

        assertEquals(List.of("a.pdf:a.pdf:1:-:true"), files(target));
        assertEquals(List.of(), files(source));
    }

    @Test
    void copiesOnlyTheListedDocumentsAndAttachesThemOnlyWhenAsked() throws Exception {
        WfDocument listed = Archive.add(source, "a.pdf", process, null, Map.of());
        Archive.add(source, "b.pdf", process, null, Map.of());

        // b.pdf is left out because only a.pdf's id is listed, and the copy stays unlinked.
        run("doc-ids=" + listed.getId(), "attach-to-process=false");

        assertEquals(List.of("a.pdf:a.pdf:1:-:false"), files(target));
    }

    @Test
    void savedAsNewVersionOfTheTargetDocumentOfTheSameName() throws Exception {
        Archive.add(target, "a.pdf", process, null, Map.of());
        Archive.add(source, "a.pdf", process, null, Map.of(Archive.index(source, "No"), "F/1"));

        // The empty target list maps nothing, so source No=F/1 is not written.
        run("save-as-new-version=true", "index-id-class-from=" + Archive.index(source, "No"), "index-id-class-to=");

        // The source file becomes version 2 of the existing same-named target document instead of
        // a second document.
        assertEquals(List.of("a.pdf:a.pdf:1:-:false", "a.pdf:a.pdf:2:-:true"), files(target));
        assertNull(index(target, Archive.index(target, "Number"), "a.pdf"));
    }
}
