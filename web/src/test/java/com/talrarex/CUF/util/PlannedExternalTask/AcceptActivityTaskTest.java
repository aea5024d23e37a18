/*
 * Tests the scheduled-task methods of AcceptActivity. Each test starts processes of the cuf_accept
 * definition from accept.xpdl, runs one method through Platform.run with "name=value" parameter
 * strings, and reads the outcome back from the activities table and the process variables.
 * Processes of cuf_accept are deleted before every test and once after all of them, so activities
 * lists only what the current test started. A successful acceptance shows as check turning
 * closed.completed and sign appearing open.running.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The scheduled acceptance of activities (AcceptActivity's @AdvancedTask methods) on processes of accept.xpdl. */
class AcceptActivityTaskTest {

    /**
     * run appends a method name to this, giving the "class#method" form that Platform.run is given
     * for a scheduled task.
     */
    private static final String TASK = AcceptActivity.class.getName() + "#";

    @BeforeEach
    void clean() throws Exception {
        Platform.harness();
        removeProcesses();
    }

    @AfterAll
    static void removeProcesses() {
        // Subquery of the ids of all processes whose definition has the id cuf_accept, matched
        // through the definition name; it is pasted into each DELETE below.
        String processes = "SELECT p.id FROM processes p JOIN processdefinitions d ON d.name = p.processdefinition"
                + " WHERE d.processdefinitionid = 'cuf_accept'";
        // The processes rows go last because the subquery reads them: deleting them first would
        // leave the other DELETEs matching no ids, with their rows left behind.
        Platform.db().update("DELETE FROM processdata WHERE processid IN (" + processes + ")");
        Platform.db().update("DELETE FROM assignmentstable WHERE activityprocessid IN (" + processes + ")");
        Platform.db().update("DELETE FROM activities WHERE processid IN (" + processes + ")");
        Platform.db().update("DELETE FROM processes WHERE id IN (" + processes + ")");
    }

    private static String start(String customer) throws Exception {
        // Starts one process as admin with its customer variable set and returns its id, which the
        // other helpers take as processId.
        return Platform.harness().startProcess(new File("src/test/resources/xpdl/accept.xpdl"), "cuf_accept",
                Map.of("customer", customer), "admin");
    }

    /** "definition id:state" of the process's activities, oldest first. */
    private static List<String> activities(String process) {
        // Ordering by id after activated keeps activities activated at the same moment in a fixed
        // order.
        return Platform.db().queryForList("SELECT activitydefinitionid || ':' || state FROM activities WHERE processid = ? "
                + "ORDER BY activated, id", String.class, process);
    }

    private static void run(String method, String... parameters) throws Exception {
        Platform.run(Kind.SCHEDULED_TASK, TASK + method, null, parameters);
    }

    private static String date(long offsetMillis) {
        // Formats now plus the offset at minute precision; 86_400_000 ms is one day, so -1 day and
        // +1 day bracket a process started during the test.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    @Test
    void acceptsTheActivityAsTheDefaultAdministratorWithTheGivenVariables() throws Exception {
        String process = start("ACME");
        // The Java literal passes note=a\;b, and the test expects the backslash to keep that
        // semicolon inside the value, giving a;b; broken=1=2 has two equals signs and only must
        // not make the run fail. With actionName " null " and empty userName and password, the
        // activity is still expected to be accepted.
        run("acceptActivity", "activityId=" + Platform.openActivity(process), "processId=" + process, "actionName= null ",
                "userName=", "password=", "variables=customer=Beta;note=a\\;b;broken=1=2");

        assertEquals(List.of("check:closed.completed", "sign:open.running"), activities(process));
        Map<String, Object> variables = Platform.variables(process);
        assertEquals("Beta", variables.get("customer"));
        assertEquals("a;b", variables.get("note"));
    }

    @Test
    void leavesTheActivityOfAnotherUserWithoutPasswordOpen() throws Exception {
        String process = start("ACME");
        // An unknown user with a wrong password lets the run end without an exception, yet the
        // activity stays open and customer keeps its first value.
        run("acceptActivity", "activityId=" + Platform.openActivity(process), "processId=" + process, "userName=cuf_nobody",
                "password=wrong", "variables=customer=Beta");
        assertEquals(List.of("check:open.running"), activities(process));
        assertEquals("ACME", Platform.variables(process).get("customer"));
    }

    @Test
    void acceptsEveryActivityOfTheDefinitionStartedUntilTheGivenDateWithTheNamedAction() throws Exception {
        String first = start("A");
        String second = start("B");
        String[] common = {"processDefId=cuf_accept", "activityDefId=check", "resourceType=user", "resourceName=admin",
                "variables=note=batch", "xpdlVersion=-1"};

        RuntimeException noAction = assertThrows(RuntimeException.class, () -> run("acceptActivities", concat(common,
                "sStartDateTo=" + date(86_400_000L))));
        // assertThrows also accepts subclasses, so the exact class is compared to require
        // IllegalArgumentException itself when actionName is absent.
        assertEquals(IllegalArgumentException.class, noAction.getClass());
        RuntimeException later = assertThrows(RuntimeException.class, () -> run("acceptActivities", concat(common,
                "actionName=accept", "sStartDateFrom=" + date(86_400_000L))));
        // This failure arrives wrapped, so its message is read from the cause; a start window
        // beginning tomorrow matches no activity.
        assertEquals("Nie znaleziono zadań o podanych kryteriach", later.getCause().getMessage());
        assertEquals(List.of("check:open.running"), activities(first));

        // A window from one day back to one day ahead covers both processes just started, so both
        // are accepted, and the second is checked for note=batch.
        run("acceptActivities", concat(common, "actionName=accept", "sStartDateFrom=" + date(-86_400_000L),
                "sStartDateTo=" + date(86_400_000L)));
        assertEquals(List.of("check:closed.completed", "sign:open.running"), activities(first));
        assertEquals(List.of("check:closed.completed", "sign:open.running"), activities(second));
        assertEquals("batch", Platform.variables(second).get("note"));
    }

    @Test
    void acceptsWithoutActionsAndByProcessAndActivityNames() throws Exception {
        String process = start("ACME");
        run("acceptActivitiesWithoutActions", "processDefId=cuf_accept", "activityDefId=check", "xpdlVersion=-1");
        assertEquals(List.of("check:closed.completed", "sign:open.running"), activities(process));

        // After the previous step sign is the open activity; accepting it by process and activity
        // names completes it, and done is expected already closed.completed after the same run.
        run("acceptActivitiesByNames", "processDefName=CUF Acceptance", "activityDefName=Sign", "xpdlVersion=-1");
        assertEquals(List.of("check:closed.completed", "sign:closed.completed", "done:closed.completed"), activities(process));

        assertThrows(IllegalArgumentException.class, () -> run("acceptActivitiesByNames", "processDefName=CUF Nothing",
                "activityDefName=Sign", "xpdlVersion=-1"));
        assertThrows(IllegalArgumentException.class, () -> run("acceptActivitiesByNames", "processDefName=CUF Acceptance",
                "activityDefName=Nothing", "xpdlVersion=-1"));
    }

    @Test
    void acceptsTheActivitiesListedInAWorkbook() throws Exception {
        String first = start("A");
        String second = start("B");
        File file = Files.createTempFile("cuf_accept", ".xlsx").toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("activities");
            // The first row is a header naming the columns; userName is left empty, and the two
            // rows use different actions, accept and reject.
            String[][] rows = {{"activityId", "actionName", "userName", "variables"},
                    {Platform.openActivity(first), "accept", "", "customer=First"},
                    {Platform.openActivity(second), "reject", "", "customer=Second;note=x"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(out);
        }
        try {
            // The path is padded with spaces, so the task is expected to trim it; the finally
            // removes the temporary workbook even when the run throws.
            run("acceptActivitiesFromFile", "path= " + file.getPath() + " ");
        } finally {
            file.delete();
        }
        assertEquals(List.of("check:closed.completed", "sign:open.running"), activities(first));
        assertEquals("First", Platform.variables(first).get("customer"));
        assertEquals("x", Platform.variables(second).get("note"));
        // A path of spaces only is expected to be rejected.
        assertThrows(IllegalArgumentException.class, () -> run("acceptActivitiesFromFile", "path=  "));
    }

    private static String[] concat(String[] first, String... more) {
        // Copies first into an array long enough for both and appends more after it; six common
        // entries plus two more give eight.
        String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
