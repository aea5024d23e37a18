/*
 * Runs the contract process's automatic tasks and validators through the platform harness and
 * checks their effects in the database and in a GreenMail inbox. setUp calls clean first to drop
 * what an earlier run left, then creates the document classes that are missing and starts
 * GreenMail on a free port. It points the engine's Email settings at that server and adds two
 * users whose positions hold the legal and finance roles. Each test starts a fresh process with
 * start and runs one component on its open activity with run. clean removes every process of the
 * umowy definition with its files, the users and roles, and the document classes this run made.
 */
package com.talrarex.util.extension.procesUmow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agreement process (009): its three document tasks, three e-mail tasks and three validators, run as the
 * engine runs them, on processes of umowy.xpdl. The code names its document classes ("DOCX", which the
 * schema has, "Projekty umowy", "Aneksy do umow") and roles (polfarmex/pu) itself; the test makes what is missing. The templates are those of
 * Shark.conf (WEB-INF/templates, copied by scripts/db.sh).
 */
class ProcesUmowTest {

    /**
     * Prefix joined to the short class names the tests pass to run.
     */
    private static final String PACKAGE = "com.talrarex.util.extension.procesUmow.";
    private static GreenMail mail;
    /**
     * Holds only the classes this run created, so clean never removes a class that existed before.
     */
    private static final List<String> madeClasses = new ArrayList<String>();

    @BeforeAll
    static void setUp() throws Exception {
        Platform.harness();
        clean();
        java.util.Properties settings = Shark.getInstance().getProperties();
        for (String name : new String[] {"Projekty umowy", "Aneksy do umow"}) {
            // A class is created only when no row has that name.
            if (Platform.db().queryForList("SELECT id FROM pm_docclasses WHERE docclassname = ?", Long.class, name).isEmpty()) {
                Archive.documentClass(name);
                madeClasses.add(name);
            }
        }
        // Port 0 lets the system choose a free port, which is read back on the next lines.
        mail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        settings.setProperty("Email.SmtpServer", "localhost");
        settings.setProperty("Email.SmtpPort", String.valueOf(mail.getSmtp().getPort()));
        settings.setProperty("Email.Address", "workflow@umowy.test");
        // ON CONFLICT keeps a rerun from failing when these users are left over.
        Platform.db().update("INSERT INTO usertable (userid, firstname, lastname, email) VALUES "
                + "('umowy_lawyer', 'L', 'Lawyer', 'lawyer@umowy.test'), ('umowy_cfo', 'C', 'Cfo', 'cfo@umowy.test') ON CONFLICT (userid) DO NOTHING");
        Platform.db().update("INSERT INTO pm_roles (packageid, processdefid, roleid, rolename) VALUES "
                + "('polfarmex', 'pu', 'proces_umowpudzial_prawny', 'umowy legal'), ('polfarmex', 'pu', 'proces_umowpudyrektor_finansowy', 'umowy cfo')");
        // One position per user, with the symbols umowy_pos_umowy_lawyer and umowy_pos_umowy_cfo,
        // linked to the user's objectid.
        Platform.db().update("INSERT INTO pm_positions (positionname, positionsymbol, userid) SELECT 'umowy', 'umowy_pos_' || userid, objectid "
                + "FROM usertable WHERE userid IN ('umowy_lawyer', 'umowy_cfo')");
        // The OR pairs each of the two positions with its own role only, giving two links.
        Platform.db().update("INSERT INTO pm_position_role (positionid, roleid) SELECT p.id, r.id FROM pm_positions p, pm_roles r "
                + "WHERE (p.positionsymbol = 'umowy_pos_umowy_lawyer' AND r.rolename = 'umowy legal') OR (p.positionsymbol = 'umowy_pos_umowy_cfo' "
                + "AND r.rolename = 'umowy cfo')");
    }

    @AfterAll
    static void clean() {
        // Selects the ids of all processes whose definition id is umowy; the queries below nest
        // it.
        String processes = "SELECT p.id FROM processes p JOIN processdefinitions d ON d.name = p.processdefinition"
                + " WHERE d.processdefinitionid = 'umowy'";
        String files = "SELECT fileid FROM pm_process_documents WHERE processid IN (" + processes + ")";
        Platform.db().update("DELETE FROM pm_file_versions WHERE fileid IN (" + files + ")");
        // File ids are read before the link rows are deleted, because the files subquery finds
        // them through those links.
        List<Map<String, Object>> fileIds = Platform.db().queryForList("SELECT id, docclassid FROM pm_files WHERE id IN (" + files + ")");
        Platform.db().update("DELETE FROM pm_process_documents WHERE processid IN (" + processes + ")");
        for (Map<String, Object> file : fileIds) {
            // A class may have its own index table, named pm_idx000 plus the class id, for example
            // pm_idx00012 for class 12. to_regclass is null when that table does not exist, so the
            // delete runs only on tables that exist.
            if (Platform.db().queryForObject("SELECT to_regclass(?) IS NOT NULL", Boolean.class, "pm_idx000" + file.get("docclassid"))) {
                Platform.db().update("DELETE FROM pm_idx000" + file.get("docclassid") + " WHERE fileid = ?", file.get("id"));
            }
            Platform.db().update("DELETE FROM pm_files WHERE id = ?", file.get("id"));
        }
        // Rows owned by the processes are removed before the processes themselves.
        Platform.db().update("DELETE FROM pm_comments WHERE processid IN (" + processes + ")");
        Platform.db().update("DELETE FROM processdata WHERE processid IN (" + processes + ")");
        Platform.db().update("DELETE FROM assignmentstable WHERE activityprocessid IN (" + processes + ")");
        Platform.db().update("DELETE FROM activities WHERE processid IN (" + processes + ")");
        Platform.db().update("DELETE FROM processes WHERE id IN (" + processes + ")");
        // Role links are removed before the positions and roles they point to.
        Platform.db().update("DELETE FROM pm_position_role WHERE positionid IN (SELECT id FROM pm_positions WHERE positionsymbol LIKE 'umowy_pos_%')");
        Platform.db().update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'umowy_pos_%'");
        Platform.db().update("DELETE FROM pm_roles WHERE rolename LIKE 'umowy %'");
        Platform.db().update("DELETE FROM usertable WHERE userid IN ('umowy_lawyer', 'umowy_cfo')");
        for (String name : madeClasses) {
            // A class is skipped while any file still uses it.
            Platform.db().update("DELETE FROM pm_docclasses WHERE docclassname = ? AND NOT EXISTS (SELECT 1 FROM pm_files f "
                    + "WHERE f.docclassid = pm_docclasses.id)", name);
        }
        madeClasses.clear();
        // Null when clean runs from setUp before the server has been created.
        if (mail != null) {
            mail.stop();
        }
    }

    /**
     * Each argument is name=value, split at the first equals sign, so a value may itself contain
     * '='; for example etap_cofniecia=ap__akceptacja_df gives the key etap_cofniecia. The
     * LinkedHashMap keeps the given order, and a repeated name keeps its last value.
     */
    private static String start(String... variables) throws Exception {
        Map<String, String> values = new java.util.LinkedHashMap<String, String>();
        for (String pair : variables) {
            values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return Platform.harness().startProcess(new File("src/test/resources/xpdl/umowy.xpdl"), "umowy", values, "admin");
    }

    private static Invocation run(Kind kind, String className, String process) throws Exception {
        // Runs the component against the activity that is open at the time of the call, with an
        // empty map and admin as the user.
        return Platform.harness().component(kind, PACKAGE + className, process, Platform.openActivity(process), Map.of(), null, "admin");
    }

    @Test
    void documentTasksArchiveTheFilledTemplateAsPdfAttachedToTheActivity() throws Exception {
        for (String[] taskAndTitle : new String[][] {{"AP_UtworzenieMetryczkiProjektu", "Metryczka projektu"},
                {"AU_UtworzenieFormularzaUmowy", "Formularz umowy"}, {"WU_WygenerowanieSzablonuWypowiedzenia", "Wypowiedzenie umowy"}}) {
            String task = taskAndTitle[0];
            // Each task gets its own process, so the single-document check counts only that task's
            // output; the owner value names the task so the PDF text can be matched to it.
            String process = start("wlasciciel_projektu=umowy " + task);
            // Read before the run, because the document is expected on this activity.
            String activity = Platform.openActivity(process);
            run(Kind.APPLICATION, "automaticTasks." + task, process);

            List<Map<String, Object>> documents = Platform.db().queryForList("SELECT f.id, f.filename, c.docclassname, l.activityid "
                    + "FROM pm_process_documents l JOIN pm_files f ON f.id = l.fileid JOIN pm_docclasses c ON c.id = f.docclassid "
                    + "WHERE l.processid = ?", process);
            assertEquals(1, documents.size(), task);
            assertEquals("DOCX", documents.get(0).get("docclassname"));
            assertEquals(activity, documents.get(0).get("activityid"));
            assertTrue(((String) documents.get(0).get("filename")).endsWith(".pdf"), String.valueOf(documents.get(0)));
            byte[] pdf = Platform.db().queryForObject("SELECT data FROM pm_files WHERE id = ?", byte[].class, documents.get(0).get("id"));
            // Parses the stored bytes as a PDF, so content that is not a PDF fails here.
            try (PDDocument document = PDDocument.load(pdf)) {
                String text = new PDFTextStripper().getText(document);
                assertTrue(text.contains(taskAndTitle[1]) && text.contains("Wlasciciel projektu: umowy " + task), text);
            }
        }
    }

    /**
     * Takes the first TO address of each message, in the order the server received them.
     */
    private static List<String> recipients(MimeMessage[] messages) throws Exception {
        List<String> addresses = new ArrayList<String>();
        for (MimeMessage message : messages) {
            addresses.add(message.getRecipients(Message.RecipientType.TO)[0].toString());
        }
        return addresses;
    }

    @Test
    void sendBackMailsGoToThePeopleOfTheStepWithAnEmailAddress() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        // The back-to-stage value selects who is mailed; here both the reviewer and the owner get
        // a mail.
        String ap = start("etap_cofniecia=ap__akceptacja_df", "opiniujacy_meryt=meryt@umowy.test", "wlasciciel_projektu=owner@umowy.test",
                "ap_adf_wykonawca=jan");
        run(Kind.APPLICATION, "automaticTasks.emailNotifications.AP_WyslanieEmailPoCofnieciu", ap);
        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(List.of("meryt@umowy.test", "owner@umowy.test"), recipients(messages));
        assertEquals("AP - Wysłanie Email Po Cofnieciu", messages[0].getSubject());
        assertTrue(GreenMailUtil.getBody(messages[0]).contains("Testowa zawartosc indeksu 1 / Testowa zawartosc indeksu2"));

        mail.purgeEmailFromAllMailboxes();
        String au = start("etap_cofniecia=au__akceptacja_dzialu_p", "opiniujacy_meryt=meryt@umowy.test", "wlasciciel_projektu=owner@umowy.test");
        run(Kind.APPLICATION, "automaticTasks.emailNotifications.AU_WyslanieEmailPoCofnieciu", au);
        assertEquals(List.of("meryt@umowy.test", "owner@umowy.test"), recipients(mail.getReceivedMessages()));
        assertEquals("AU - Wysłanie Email Po Cofnieciu", mail.getReceivedMessages()[0].getSubject());

        mail.purgeEmailFromAllMailboxes();
        // The task does not know this stage, so no mail goes out.
        String unknown = start("etap_cofniecia=inny", "opiniujacy_meryt=meryt@umowy.test");
        run(Kind.APPLICATION, "automaticTasks.emailNotifications.AU_WyslanieEmailPoCofnieciu", unknown);
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    void acceptanceNoticeGoesToTheReviewersOwnersAndBothRoles() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        // Two reviewers separated by a semicolon give two mails. The lawyer and cfo addresses come
        // from the users whose positions hold the roles set up in setUp.
        String process = start("opiniujacy_meryt=a@umowy.test;b@umowy.test", "wlasciciel_projektu_log=c@umowy.test");
        run(Kind.APPLICATION, "automaticTasks.emailNotifications.AU_PowiadomienieOAkceptacji", process);
        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(List.of("a@umowy.test", "b@umowy.test", "c@umowy.test", "lawyer@umowy.test", "cfo@umowy.test"), recipients(messages));
        assertEquals("AU- Powiadomienie o akceptacji", messages[0].getSubject());
    }

    @Test
    void validatorsRequireACommentAConsultantAndAnAgreementDocument() throws Exception {
        // A new process has no comment, no consultation addressee and no attached document, so
        // each validator reports exactly one error.
        String process = start("customer=umowy");
        String activity = Platform.openActivity(process);
        assertEquals(List.of("Przy cofnieciu wymagane jest dodanie komentarza !"),
                run(Kind.CUSTOM_VALIDATOR, "validators.WalidatorDodanegoKomentarza", process).getErrors().getErrors());
        assertEquals(List.of("Przy konsultacji niezbedne jest wybranie osoby w liscie 'Adresat Zapytania' "),
                run(Kind.CUSTOM_VALIDATOR, "validators.WalidatorOsobyWybranejDoKonsultacji", process).getErrors().getErrors());
        assertEquals(List.of("Nie podpięto dokumentów do klas 'Projekt umowy' lub 'Aneksy do umów'!"),
                run(Kind.CUSTOM_VALIDATOR, "validators.WalidatorPodpietychDokumentowAUOkreslenieUmowy", process).getErrors().getErrors());

        Platform.db().update("INSERT INTO pm_comments (processid, activityid, userid, comment, commentdate) VALUES (?, ?, 'admin', "
                + "'umowy uwagi', now())", process, activity);
        Platform.db().update("UPDATE processdata SET value = 'jan' WHERE processid = ? AND variableid = 'adresat_zapytania'", process);
        // When no processdata row exists for the variable, the update changes nothing and a row is
        // inserted instead.
        if (Platform.db().update("UPDATE processdata SET value = 'jan' WHERE processid = ? AND variableid = 'adresat_zapytania'",
                process) == 0) {
            Platform.db().update("INSERT INTO processdata (processid, variableid, value) VALUES (?, 'adresat_zapytania', 'jan')", process);
        }
        // Takes the lowest id when several classes share the name.
        Long annexes = Platform.db().queryForObject("SELECT id FROM pm_docclasses WHERE docclassname = 'Aneksy do umow' ORDER BY id LIMIT 1",
                Long.class);
        Archive.add(annexes, "umowy_aneks.pdf", process, activity, Map.of());
        // Once the comment, the addressee and the annex are in place, every validator returns an
        // empty list.
        for (String validator : new String[] {"WalidatorDodanegoKomentarza", "WalidatorOsobyWybranejDoKonsultacji",
                "WalidatorPodpietychDokumentowAUOkreslenieUmowy"}) {
            assertEquals(List.of(), run(Kind.CUSTOM_VALIDATOR, "validators." + validator, process).getErrors().getErrors(), validator);
        }
    }
}
