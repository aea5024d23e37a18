/*
 * Checks the scheduled tasks checkBookingInFK and checkBookingInMiltiDBFK. They are expected to
 * look up each waiting booking task's NIP through a pm_querydatachooser definition and, when the
 * ledger answers, copy the results into the process and complete the task. data() builds the
 * acc_fk_ledger table and its definitions once for the class, and waiting() puts a process at the
 * booking task. Each test then runs a task through Platform.run and inspects process state and
 * variables, and drop() removes the definitions, the table and the fixture users.
 */
package com.valdador.client.invoices.plannedTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.Map;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BookingToolsTest {

    /**
     * Tasks are named as class and method joined by '#'.
     */
    private static final String CHECK = "com.valdador.client.invoices.plannedTasks.BookingTools#checkBookingInFK";
    private static final String CHECK_MULTI = "com.valdador.client.invoices.plannedTasks.BookingTools#checkBookingInMiltiDBFK";
    /**
     * Criteria map: the process variable nip, marked "value", becomes the query's nip parameter.
     */
    private static final String IN = "inputJSONParams={\"nip\":\"value\"}";
    /**
     * Result map: fk_status and fk_number are marked "value", so they are taken from the query's
     * first row; nip is not.
     */
    private static final String OUT = "outputJSONParams={\"fk_status\":\"value\",\"fk_number\":\"value\",\"nip\":\"other\"}";

    @BeforeAll
    static void data() throws Exception {
        AccountingFixture.users();
        // The buffer user whose id the completed booking activity is expected to carry.
        Shark.getInstance().getProperties().setProperty("Bufor.username", "acc_bufor");
        Shark.getInstance().getProperties().setProperty("Bufor.password", "");
        // Dropped first so a table left by an interrupted run cannot make CREATE fail.
        Platform.db().update("DROP TABLE IF EXISTS acc_fk_ledger");
        Platform.db().update("CREATE TABLE acc_fk_ledger (nip VARCHAR(20), status VARCHAR(20), numer VARCHAR(20), db VARCHAR(10))");
        // 'acc-db2' is booked only under db2, and 'acc-booked' only under main.
        Platform.db().update("INSERT INTO acc_fk_ledger VALUES ('acc-booked', 'zaksiegowana', 'FK/1', 'main'), ('acc-db2', 'zaksiegowana', 'FK/2', 'db2')");
        // In LIKE the escaped underscore matches itself, so only names beginning with "acc_" are
        // removed, not every name of "acc" plus any character.
        Platform.db().update("DELETE FROM pm_querydatachooser WHERE name LIKE 'acc\\_%'");
        for (String db : new String[] {"main", "db2"}) {
            // main's definition is "acc_fk" and db2's is "acc_fk_db2". The database name is
            // written into the SQL, so nip is the only bound value. The multi-database test passes
            // acc_fk with db2 and expects FK/2, a row only the db2 definition returns.
            Platform.db().update("INSERT INTO pm_querydatachooser (name, query, countquery, parameters) VALUES (?, ?, ?, 'nip')",
                    "main".equals(db) ? "acc_fk" : "acc_fk_" + db,
                    "SELECT status AS fk_status, numer AS fk_number FROM acc_fk_ledger WHERE nip = ? AND db = '" + db + "'",
                    "SELECT count(*) FROM acc_fk_ledger WHERE nip = ?");
        }
        // Two '?' but only one parameter name, a definition that DBToolsTest shows GetDataFromDB
        // answering with null.
        Platform.db().update("INSERT INTO pm_querydatachooser (name, query, countquery, parameters) VALUES ('acc_fk_broken', "
                + "'SELECT status FROM acc_fk_ledger WHERE nip = ? AND db = ?', 'SELECT 1', 'nip')");
    }

    @AfterAll
    static void drop() {
        Shark.getInstance().getProperties().remove("Bufor.username");
        Shark.getInstance().getProperties().remove("Bufor.password");
        Platform.db().update("DELETE FROM pm_querydatachooser WHERE name LIKE 'acc\\_%'");
        Platform.db().update("DROP TABLE IF EXISTS acc_fk_ledger");
        AccountingFixture.deleteUsers();
    }

    /** An invoice waiting at the buffer user's booking task. */
    private static String waiting(String nip) throws Exception {
        // The first open activity is accepted as admin with no new variables, which moves the
        // process on to the booking task.
        String process = Platform.startProcessOf(AccountingFixture.XPDL, "acc_invoices", "nip=" + nip);
        Platform.harness().accept(process, Platform.openActivity(process), Map.of(), "admin");
        return process;
    }

    private static String state(String process) {
        return Platform.db().queryForObject("SELECT state FROM processes WHERE id = ?", String.class, process);
    }

    @Test
    void acceptsTheBufferUsersTasksTheAccountingSystemHasBooked() throws Exception {
        String booked = waiting("acc-booked");
        String open = waiting("acc-open");
        // The definition id is given in upper case while the activity's id is 'booking', so the
        // match is expected to ignore case.
        Platform.run(Kind.SCHEDULED_TASK, CHECK, null, "queryId=acc_fk", "sActivityDefId=BOOKING", "sAction=booked", IN, OUT);
        assertEquals("closed.completed", state(booked));
        assertEquals("zaksiegowana", Platform.variables(booked).get("fk_status"));
        assertEquals("FK/1", Platform.variables(booked).get("fk_number"));
        assertEquals("acc-booked", Platform.variables(booked).get("nip"));
        assertEquals("acc_bufor", Platform.db().queryForObject("SELECT resourceid FROM activities WHERE processid = ? AND activitydefinitionid = 'booking'",
                String.class, booked));
        // acc-open has no ledger row, so its process stays open and gets no fk_status.
        assertEquals("open.running", state(open));
        assertEquals(null, Platform.variables(open).get("fk_status"));
    }

    @Test
    void theMultiDatabaseCheckUsesTheDatabasesQueryAndOtherDefinitionsAreLeftAlone() throws Exception {
        String inDb2 = waiting("acc-db2");
        String inMain = waiting("acc-booked");
        // main's row for 'acc-booked' is not returned by the db2 query, so that process stays
        // open.
        Platform.run(Kind.SCHEDULED_TASK, CHECK_MULTI, null, "queryId=acc_fk", "dbNameVariable=db2", "sActivityDefId=booking", "sAction=booked", IN, OUT);
        assertEquals("FK/2", Platform.variables(inDb2).get("fk_number"));
        assertEquals("open.running", state(inMain));
        // a definition id that no task has
        String other = waiting("acc-db2");
        // No task has definition id "register", so even a process whose NIP is booked under db2 is
        // left running.
        Platform.run(Kind.SCHEDULED_TASK, CHECK_MULTI, null, "queryId=acc_fk", "dbNameVariable=db2", "sActivityDefId=register", "sAction=booked", IN, OUT);
        assertEquals("open.running", state(other));
    }

    @Test
    void aTaskWhoseQueryFailsDoesNotStopTheNextOnes() throws Exception {
        // the query takes the NIP as a number: the first task's NIP is not one, the second's is booked
        Platform.db().update("INSERT INTO acc_fk_ledger VALUES ('77', 'zaksiegowana', 'FK/7', 'main')");
        // "nip:int" binds the NIP as an integer and the SQL casts it back to text. "123-456"
        // cannot be converted, so its query fails, while "77" matches the row added above.
        Platform.db().update("INSERT INTO pm_querydatachooser (name, query, countquery, parameters) VALUES ('acc_fk_int', "
                + "'SELECT status AS fk_status, numer AS fk_number FROM acc_fk_ledger WHERE nip = CAST(? AS VARCHAR)', 'SELECT 1', 'nip:int')");
        waiting("123-456");
        String booked = waiting("77");
        Platform.run(Kind.SCHEDULED_TASK, CHECK, null, "queryId=acc_fk_int", "sActivityDefId=booking", "sAction=booked", IN, OUT);
        // The first task's failure does not keep the second from being completed.
        assertEquals("closed.completed", state(booked));
        assertEquals("FK/7", Platform.variables(booked).get("fk_number"));
    }

    @Test
    void aQueryThatFailsStopsTheRunWithoutAnError() throws Exception {
        String process = waiting("acc-booked");
        // The broken definition's lookup fails, so the process stays open and the run ends without
        // an exception.
        Platform.run(Kind.SCHEDULED_TASK, CHECK, null, "queryId=acc_fk_broken", "sActivityDefId=booking", "sAction=booked", IN, OUT);
        assertEquals("open.running", state(process));
    }
}
