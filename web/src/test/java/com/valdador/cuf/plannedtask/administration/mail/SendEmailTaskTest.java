/*
 * Drives the scheduled new-task mail job end to end against an in-process GreenMail SMTP server.
 * Before each test the setup points the Shark engine's mail settings at a freshly chosen port and
 * rebuilds the mail_-prefixed users and their two-level position chain. It then starts two
 * mail_claims processes performed by mail_ala and gives each a Polish and an English process name.
 * Each test writes a template file, runs the job with a shared set of parameters plus its own
 * flags, and reads what GreenMail received. The server is stopped after every test, so each test
 * starts with an empty inbox.
 */
package com.valdador.cuf.plannedtask.administration.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The new-task mail (send-new-task-email-task) through GreenMail: mail_ala (with an e-mail)
 * performs the tasks of mail_claims processes, mail_bob (with an e-mail) holds the position above
 * hers, mail_ola has no e-mail.
 */
class SendEmailTaskTest {

    /**
     * Started in the setup and stopped in stop(), so its inbox holds only the mails sent during
     * the current test.
     */
    private GreenMail mail;
    /**
     * Ids of the two processes started in the setup, used to attach their translated names.
     */
    private String first;
    private String second;

    @BeforeEach
    void serverAndTasks() throws Exception {
        // Prepares the platform before the database and the engine are touched.
        Platform.harness();
        int port;
        // Binding port 0 lets the operating system pick a free port; the socket is closed at once
        // so GreenMail can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mail = new GreenMail(new ServerSetup(port, "localhost", "smtp"));
        mail.start();
        // Points the Shark engine's SMTP host and port at GreenMail, so mails sent through those
        // settings land in this test's inbox.
        Shark.getInstance().getProperties().setProperty("Email.SmtpServer", "localhost");
        Shark.getInstance().getProperties().setProperty("Email.SmtpPort", String.valueOf(port));
        JdbcTemplate db = Platform.db();
        // Removes assignments of earlier mail_claims processes, so the job can pick up only the
        // tasks started below.
        db.update("DELETE FROM assignmentstable WHERE activityprocessid IN (SELECT p.id FROM processes p JOIN processdefinitions d"
                + " ON d.name = p.processdefinition WHERE d.processdefinitionid = 'mail_claims')");
        // Links to higher positions are cleared first, so the delete below doesn't hit positions
        // still referenced by other mail_ positions. The backslash escapes the underscore, which
        // LIKE would otherwise read as any single character.
        db.update("UPDATE pm_positions SET higherpositionid = NULL WHERE positionsymbol LIKE 'mail\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'mail\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 'mail\\_%'");
        // The objectid of these rows is what pm_positions.userid refers to below.
        db.update("INSERT INTO usertable (userid, firstname, lastname, email, active) VALUES ('mail_ala', 'Ala', 'Kot', 'ala@mail.pl', 1),"
                + " ('mail_bob', 'Bob', 'Szef', 'bob@mail.pl', 1), ('mail_ola', 'Ola', 'Pies', NULL, 1)");
        // Bob's position is inserted first because Ala's position looks up its id by symbol to use
        // as its higherpositionid.
        db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid) SELECT 'Szef', 'mail_p_bob', objectid FROM usertable"
                + " WHERE userid = 'mail_bob'");
        db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, higherpositionid) SELECT 'Referent', 'mail_p_ala',"
                + " objectid, (SELECT id FROM pm_positions WHERE positionsymbol = 'mail_p_bob') FROM usertable WHERE userid = 'mail_ala'");
        // The ampersand in the first customer lets the tests check HTML escaping of variable
        // values.
        first = start("ACME & Co");
        second = start("Other");
        for (String process : new String[] {first, second}) {
            // Both a pl and an en name are stored, so the tests check only the shared "Claim"
            // prefix, whichever language the mail uses.
            for (String language : new String[] {"pl", "en"}) {
                db.update("INSERT INTO pm_process_translation (processid, language, name) VALUES (?, ?, ?)", process, language, "Claim " + language);
            }
        }
    }

    private static String start(String customer) throws Exception {
        Map<String, String> variables = new LinkedHashMap<>();
        variables.put("customer", customer);
        variables.put("handler", "mail_bob");
        return Platform.harness().startProcess(new File("src/test/resources/xpdl/mail.xpdl"), "mail_claims", variables, "mail_ala");
    }

    /**
     * Stops GreenMail after each test, freeing the port it bound.
     */
    @AfterEach
    void stop() {
        mail.stop();
    }

    /**
     * Writes the template text as UTF-8 to a new temporary file and returns its path for the
     * email_template parameter.
     */
    private static String template(String text) throws Exception {
        File file = File.createTempFile("mail", ".html");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Runs the send-new-task-email-task scheduled task with six fixed parameters followed by the
     * caller's flags. With three flags the array has nine entries, and the flags sit at indexes
     * six to eight. The task runs without a process, hence the null.
     */
    private static void run(String template, String... more) throws Exception {
        String[] parameters = new String[6 + more.length];
        parameters[0] = "process_def_id=mail_claims";
        parameters[1] = "task_names=Mail Check*";
        parameters[2] = "subject=New task";
        parameters[3] = "email_template=" + template;
        parameters[4] = "skip_sending_email_on_holiday=false";
        parameters[5] = "only_new_tasks=true";
        System.arraycopy(more, 0, parameters, 6, more.length);
        Platform.run(Kind.SCHEDULED_TASK, "send-new-task-email-task", null, parameters);
    }

    @Test
    void performerGetsOneMailPerTask() throws Exception {
        // With only_own_task the performer mail_ala gets one mail per open task, two in all.
        run(template("<p>@activityname@ of @processname@ for @customer@ (@processtype@), handled by @realusername_handler@;"
                + " @taskUsers@ @link@</p>"), "only_own_task=true", "is_superior=false", "group_sending=false");
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("ala@mail.pl", received[0].getAllRecipients()[0].toString());
        assertEquals("New task", received[0].getSubject());
        String body = GreenMailUtil.getBody(received[1]);
        assertTrue(body.contains("of Claim") && body.contains("(mail_claims), handled by Bob Szef; Ala Kot"), body);
        // The order of the two mails isn't fixed, so the escaped customer is looked for in either
        // body.
        assertTrue(body.contains("ACME &amp; Co") || GreenMailUtil.getBody(received[0]).contains("ACME &amp; Co"));
        assertTrue(body.contains("/ProcesActivity.do?processKey="), body);
    }

    @Test
    void superiorGetsTheTasksInOneGroupedMail() throws Exception {
        // Grouped sending repeats the part between @@rows@@ and @@end_rows@@ once per task and
        // keeps the text around it. Everything goes in one mail to the superior mail_bob.
        run(template("Tasks:\n@@rows@@<li>@customer@</li>@@end_rows@@\nEnd"), "only_own_task=false", "is_superior=true",
                "group_sending=true");
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("bob@mail.pl", received[0].getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(received[0]);
        assertTrue(body.contains("<li>Other</li>") && body.contains("<li>ACME &amp; Co</li>") && body.contains("End"), body);
    }

    @Test
    void aValueWithADollarSignIsWrittenAsItIs() throws Exception {
        // Starts a third process whose customer holds a dollar sign followed by a digit, which a
        // java.util.regex replacement string would read as a group reference; the row must show
        // the value unchanged.
        start("Cost $1");
        run(template("@@rows@@<li>@customer@</li>@@end_rows@@"), "only_own_task=false", "is_superior=true", "group_sending=true");
        String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
        assertTrue(body.contains("<li>Cost $1</li>"), body);
    }

    @Test
    void nobodyIsMailedWithoutTheFlagsOrAnAddressAndAGroupTemplateNeedsItsMarkers() throws Exception {
        // With all three flags false, the run sends nothing.
        run(template("x"), "only_own_task=false", "is_superior=false", "group_sending=false");
        // Without Ala's address even an own-task run has nobody to mail, so the inbox is still
        // empty after both runs.
        Platform.db().update("UPDATE usertable SET email = NULL WHERE userid = 'mail_ala'");
        run(template("x"), "only_own_task=true", "is_superior=false", "group_sending=false");
        assertEquals(0, mail.getReceivedMessages().length);
        // A grouped template that lacks the row markers is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> run(template("no rows"), "only_own_task=false", "is_superior=true", "group_sending=true"));
    }
}
