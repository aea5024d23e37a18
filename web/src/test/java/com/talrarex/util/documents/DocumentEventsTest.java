/*
 * Checks what happens when a document joins a process: it is linked in pm_process_documents, and
 * an activity waiting for a document is either completed or only saved. Each test starts a process
 * of the core fixture and moves it with WfActivityManager to the wanted activity. It then fires
 * the document event through DocumentActions, Archive.add or an AddDocToProcess handler, and reads
 * the database afterwards. Tests that fire the event directly compare the DODS transaction count
 * before and after, to show the event leaves no transaction open. The last two tests check the
 * texts written to pm_notifications on acceptance, with and without a process-specific
 * configuration.
 */
package com.talrarex.util.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.DBManagement;
import com.talrarex.enhydra.shark.CoreFixture;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.servlet.CoreServletsTest;
import com.talrarex.util.documents.handlers.AddDocToProcess;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

/** New documents in processes (DocumentActions, AddDocToProcess) and the notifications of an acceptance. */
class DocumentEventsTest {

    @BeforeAll
    static void data() throws Exception {
        CoreFixture.users();
    }

    /**
     * Counts the link rows between a process and a file; the tests expect 1 when the document is
     * attached and 0 when it is not, so a duplicate link would show as 2.
     */
    private static int attached(String processId, Long fileId) {
        return Platform.db().queryForObject("SELECT count(*) FROM pm_process_documents WHERE processid = ? AND fileid = ?", Integer.class,
                processId, fileId);
    }

    @Test
    void newDocumentInAProcessIsAttachedAndAcceptsTheActivityThatAsksForIt() throws Throwable {
        Long docClass = CoreServletsTest.docClass("core_Invoices");
        String process = CoreFixture.start("amount=1");
        String check = CoreFixture.activity(process, "check");
        CoreFixture.takeOn(check);
        // Accepting check with the decision approve moves the process on to its next activity,
        // which is the one the new document is meant to accept.
        new WfActivityManager(check, process, "core_user", "corepw", "core_user", "approve").acceptActivity();
        String next = CoreFixture.activity(process, "next");
        Long file = CoreServletsTest.document(docClass, "scan.txt", "core scan");
        // The count is read after all setup, so only transactions opened by the event call can
        // change it.
        byte open = DODSExtendedTransactionFactory.getTransactionCount();

        DocumentActions.executeNewDocInProcessActions(docClass.toString(), new DocumentUploadResult(file), process, next);

        assertEquals(1, attached(process, file));
        assertEquals("closed.completed", CoreFixture.state(next), "the activity's NEW_DOCUMENT_ACCEPT accepts it");
        assertEquals(open, DODSExtendedTransactionFactory.getTransactionCount());
    }

    @Test
    void newArchiveDocumentIsAttachedToTheProcessesItsIndexesMatchAndAcceptsTheActivityWaitingForIt() throws Throwable {
        Archive.drop("core_scans");
        long docClass = Archive.documentClass("core_scans", "City");
        long index = Archive.index(docClass, "City");
        // Registers an ADD_DOC_TO_PROCESS handler for the new class on the archive event; value2
        // pairs the variable name city with the new index id, and the asserts show that a process
        // is only linked when its city equals the document's index value.
        Platform.db().update("INSERT INTO pm_docclassactions (docclassid, eventtype, value, handlertype, value2) "
                + "VALUES (?, 'NEW_DOCUMENT_IN_ARCHIVE', 'core', 'ADD_DOC_TO_PROCESS', ?)", docClass, "city=" + index);
        // A nanoTime suffix keeps processes left by earlier runs from matching the new document's
        // city.
        String city = "core_" + System.nanoTime();
        String waiting = CoreFixture.start("amount=1", "city=" + city);
        String check = CoreFixture.activity(waiting, "check");
        CoreFixture.takeOn(check);
        new WfActivityManager(check, waiting, "core_user", "corepw", "core_user", "approve").acceptActivity();
        // A second process with a different city must stay without the document.
        String other = CoreFixture.start("amount=1", "city=core_other");

        Long file = Archive.add(docClass, "scan.txt", null, null, Map.of(index, city)).getFile().getId();

        assertEquals(1, attached(waiting, file));
        assertEquals("closed.completed", CoreFixture.state(CoreFixture.activity(waiting, "next")));
        assertEquals(0, attached(other, file));
    }

    @Test
    void documentAddedOutsideATransactionIsKeptAndItsActivitySaved() throws Exception {
        Long docClass = CoreServletsTest.docClass("core_Invoices");
        String process = CoreFixture.start("amount=2");
        Long file = CoreServletsTest.document(docClass, "late.txt", "core late");
        byte open = DODSExtendedTransactionFactory.getTransactionCount();

        // The handler is called directly, with no transaction opened by the test around it.
        new AddDocToProcess(process).handleEvent(new DocumentEvent(DBManagement.GetDocumentByFileId(docClass.toString(), file.toString()),
                DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS));

        assertEquals(1, attached(process, file));
        assertEquals("open.running", CoreFixture.state(CoreFixture.activity(process, "check")), "no NEW_DOCUMENT_ACCEPT: only saved");
        assertEquals(open, DODSExtendedTransactionFactory.getTransactionCount());
    }

    @Test
    void acceptanceSendsTheConfiguredNotifications() throws Throwable {
        // The configuration row is stored under the current locale's language, so it matches the
        // language of this run.
        String lang = LocaleContextHolder.getLocale().getLanguage();
        Platform.db().update("DELETE FROM pm_notification_configuration WHERE processdefid = 'core'");
        // activityend uses one variable that is set and one that is not; with amount 5 the
        // expected text is high for result, and the unset placeholder is replaced by n_a.
        Platform.db().update("INSERT INTO pm_notification_configuration (processdefid, lang, enabled, activityend, processend, activitydeliver) "
                + "VALUES ('core', ?, TRUE, 'core done: ${result} ${missing}', 'core finished: ${supplier}', '')", lang);
        String process = CoreFixture.start("amount=5", "required=core_user");
        String check = CoreFixture.activity(process, "check");
        CoreFixture.takeOn(check);

        new WfActivityManager(check, process, "core_user", "corepw", "core_user", "approve").acceptActivity();

        List<String> messages = Platform.db().queryForList("SELECT message FROM pm_notifications WHERE receiver = 'core_user' "
                + "AND message LIKE 'core %' AND created > now() - interval '1 minute' ORDER BY id DESC", String.class);
        assertTrue(messages.size() >= 1);
        assertEquals("core done: high n_a", messages.get(0));
        Platform.db().update("DELETE FROM pm_notification_configuration WHERE processdefid = 'core'");
    }

    @Test
    void acceptanceOfAProcessWithoutItsOwnConfigurationSendsTheDefaultOne() throws Throwable {
        // With the core row removed, the default configuration applies.
        Platform.db().update("DELETE FROM pm_notification_configuration WHERE processdefid = 'core'");
        String process = CoreFixture.start("amount=5", "required=core_user");
        String check = CoreFixture.activity(process, "check");
        CoreFixture.takeOn(check);

        new WfActivityManager(check, process, "core_user", "corepw", "core_user", "approve").acceptActivity();

        // Matches messages by the history link of this exact activity and process, so messages
        // from other runs are not counted.
        List<String> messages = Platform.db().queryForList("SELECT message FROM pm_notifications WHERE receiver = 'core_user' AND message LIKE ?",
                String.class, "%histActivityId=" + check + "&ProcessId=" + process + "\">link</a>");
        assertEquals(1, messages.size(), "the task's end; the default's delivery text is empty");
    }
}
