/*
 * Tests ProcessManager's process creation, process lookup by activity, process history and the
 * listing of process types, using the definitions of accounting.xpdl. Setup creates the fixture
 * users and starts one acc_invoices process before any test. processesOf counts a user's
 * acc_invoices processes, and tests compare counts before and after a call instead of using
 * absolute numbers, because other tests and the setup also start processes. Teardown removes the
 * acc_ users' rights rows, then the users.
 */
package com.talrarex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.api.processes.ProcessManager;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.ProcesType;
import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The process facade (005 com.talrarex.api.processes) on the definitions of accounting.xpdl. */
class ProcessManagerTest {

    @BeforeAll
    static void users() throws Exception {
        AccountingFixture.users();
        Platform.startProcessOf(AccountingFixture.XPDL, "acc_invoices");
    }

    @AfterAll
    static void delete() {
        // The '_' is escaped for LIKE, so only user ids that begin with the literal text "acc_"
        // are deleted.
        Platform.db().update("DELETE FROM pm_user_rights WHERE userid LIKE 'acc\\_%'");
        AccountingFixture.deleteUsers();
    }

    private static int processesOf(String user) {
        // Counts only processes of the acc_invoices definition in package acc, written here as
        // "acc#acc_invoices".
        return Platform.db().queryForObject("SELECT count(*) FROM processes WHERE resourcerequesterid = ? AND processdefinition = 'acc#acc_invoices'",
                Integer.class, user);
    }

    @Test
    void createsAndStartsAProcessAsTheUser() throws Exception {
        // This is a relative count, because the setup and other tests may already have started
        // processes for acc_ala.
        int before = processesOf("acc_ala");
        ProcessManager.createProcess("acc_ala", "", "acc_invoices", "acc");
        assertEquals(before + 1, processesOf("acc_ala"));
        // The newest process of acc_ala is taken to be the one just created.
        String process = Platform.db().queryForObject("SELECT id FROM processes WHERE resourcerequesterid = 'acc_ala' ORDER BY started DESC LIMIT 1",
                String.class);
        String activity = Platform.openActivity(process);
        assertEquals(process, ProcessManager.getProcessIdByActivityId(activity));
        // Only the first activity has been opened, so the history holds exactly one entry.
        HistoryVariable[] history = new ProcessManager().getProcessHistory(process);
        assertEquals(1, history.length);
        assertEquals("Register invoice", history[0].getActivityName());
    }

    @Test
    void processTypesAndTheOnesAUserMayStart() throws Exception {
        List<String> all = new ArrayList<String>();
        for (ProcesType type : ProcessManager.getAllProcesses()) {
            // Joining package, type, name and description lets one containsAll check cover all
            // four fields of each type.
            all.add(type.getSPackageId() + "/" + type.getSProcTypeId() + "/" + type.getSName() + "/" + type.getSDescription());
        }
        // no translations: a name is shown as its key's last part
        assertTrue(all.containsAll(List.of("acc/acc_invoices/acc_invoices/acc_invoices_desc", "acc/acc_export/acc_export/acc_export_desc",
                "acc/acc_confirm/acc_confirm/acc_confirm_desc")), all.toString());
        // a process type is startable when the right check answers 0
        Platform.db().update("INSERT INTO pm_user_rights (userid, rightname, value) VALUES ('acc_ala', 'System.Workflow.Processes.create.acc_confirm', 0),"
                + " ('acc_ala', 'System.Workflow.Processes.create.acc_export', 1)");
        List<String> startable = new ArrayList<String>();
        for (ProcesType type : ProcessManager.getProcessesToStart("acc_ala")) {
            startable.add(type.getSProcTypeId());
        }
        assertEquals(List.of("acc_confirm"), startable);
    }

    @Test
    void errorPaths() {
        int before = processesOf("acc_ala");
        // errors are thrown: an unknown or inactive user, a definition of another package
        assertThrows(Exception.class, () -> ProcessManager.createProcess("acc_nobody", "", "acc_invoices", "acc"));
        assertThrows(Exception.class, () -> ProcessManager.createProcess("acc_ola", "", "acc_invoices", "acc"));
        assertThrows(Exception.class, () -> ProcessManager.createProcess("acc_ala", "", "acc_invoices", "tests"));
        // A failed creation must leave no process behind for any of these users.
        assertEquals(before, processesOf("acc_ala"));
        assertEquals(0, processesOf("acc_nobody") + processesOf("acc_ola"));
        // An unknown activity id gives null, not an exception.
        assertNull(ProcessManager.getProcessIdByActivityId("acc-no-such-activity"));
    }
}
