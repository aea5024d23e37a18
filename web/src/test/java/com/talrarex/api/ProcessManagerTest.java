package com.talrarex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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
        Platform.startProcessOf(AccountingFixture.XPDL, "t12_invoices");
    }

    @AfterAll
    static void delete() {
        Platform.db().update("DELETE FROM pm_user_rights WHERE userid LIKE 't12\\_%'");
        AccountingFixture.deleteUsers();
    }

    private static int processesOf(String user) {
        return Platform.db().queryForObject("SELECT count(*) FROM processes WHERE resourcerequesterid = ? AND processdefinition = 't12#t12_invoices'",
                Integer.class, user);
    }

    @Test
    void createsAndStartsAProcessAsTheUser() {
        int before = processesOf("t12_ala");
        ProcessManager.createProcess("t12_ala", "", "t12_invoices", "t12");
        assertEquals(before + 1, processesOf("t12_ala"));
        String process = Platform.db().queryForObject("SELECT id FROM processes WHERE resourcerequesterid = 't12_ala' ORDER BY started DESC LIMIT 1",
                String.class);
        String activity = Platform.openActivity(process);
        assertEquals(process, ProcessManager.getProcessIdByActivityId(activity));
        HistoryVariable[] history = new ProcessManager().getProcessHistory(process);
        assertEquals(1, history.length);
        assertEquals("Register invoice", history[0].getActivityName());
    }

    @Test
    void processTypesAndTheOnesAUserMayStart() throws Exception {
        List<String> all = new ArrayList<String>();
        for (ProcesType type : ProcessManager.getAllProcesses()) {
            all.add(type.getSPackageId() + "/" + type.getSProcTypeId() + "/" + type.getSName() + "/" + type.getSDescription());
        }
        // no translations: a name is shown as its key's last part
        assertTrue(all.containsAll(List.of("t12/t12_invoices/t12_invoices/t12_invoices_desc", "t12/t12_export/t12_export/t12_export_desc",
                "t12/t12_confirm/t12_confirm/t12_confirm_desc")), all.toString());
        // a process type is startable when the right check answers 0
        Platform.db().update("INSERT INTO pm_user_rights (userid, rightname, value) VALUES ('t12_ala', 'System.Workflow.Processes.create.t12_confirm', 0),"
                + " ('t12_ala', 'System.Workflow.Processes.create.t12_export', 1)");
        List<String> startable = new ArrayList<String>();
        for (ProcesType type : ProcessManager.getProcessesToStart("t12_ala")) {
            startable.add(type.getSProcTypeId());
        }
        assertEquals(List.of("t12_confirm"), startable);
    }

    @Test
    void errorPaths() {
        int before = processesOf("t12_ala");
        // errors are only logged: an unknown or inactive user, a definition of another package
        ProcessManager.createProcess("t12_nobody", "", "t12_invoices", "t12");
        ProcessManager.createProcess("t12_ola", "", "t12_invoices", "t12");
        ProcessManager.createProcess("t12_ala", "", "t12_invoices", "tests");
        assertEquals(before, processesOf("t12_ala"));
        assertEquals(0, processesOf("t12_nobody") + processesOf("t12_ola"));
        assertNull(ProcessManager.getProcessIdByActivityId("t12-no-such-activity"));
    }
}
