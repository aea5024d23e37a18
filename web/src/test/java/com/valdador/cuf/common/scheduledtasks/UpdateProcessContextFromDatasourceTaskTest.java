/*
 * Tests the scheduled task that queries a SQL datasource once per process of a definition and
 * writes chosen columns into that process's variables. Before each test, clean removes every
 * db_context process and the test tables, then data rebuilds a db_ctx table and a datasource row
 * filtered by code. start launches a process whose number variable selects the rows, and run
 * invokes the task with the fixed datasource settings plus the test's own. The task reports a
 * "Success: n, Errors: m" string or a settings error text. Because clean runs before each test,
 * each count covers only that test's processes.
 */
package com.valdador.cuf.common.scheduledtasks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateProcessContextFromDatasourceTaskTest {

    private static final String TASK = "cuf.common.scheduledtasks.UpdateProcessContextFromDatasource";

    @BeforeEach
    void data() throws Exception {
        Platform.harness();
        // Cleaning first drops any db_ctx table left from an earlier run, so the CREATE TABLE on
        // the next line starts from nothing.
        clean();
        Platform.db().execute("CREATE TABLE db_ctx (code VARCHAR(10), name VARCHAR(20), amount NUMERIC(10, 2))");
        // Code N1 has one row. N2 has three rows with amounts 3, 4 and 5, and the name 'Ola'
        // appears twice, which lets the tests check the many-values handlers.
        Platform.db().update("INSERT INTO db_ctx VALUES ('N1', 'Ala', 2.5), ('N2', 'Ola', 3), ('N2', 'Ela', 4), ('N2', 'Ola', 5)");
        // ORDER BY amount fixes the row order that the first and unique handlers and the array
        // append depend on.
        Platform.db().update("INSERT INTO pm_datasources (id, type, definition) VALUES ('db_ds_ctx', 'sql',"
                + " 'SELECT name, amount FROM db_ctx WHERE code = :code ORDER BY amount')");
    }

    @AfterAll
    static void clean() {
        String processes = "SELECT p.id FROM processes p JOIN processdefinitions d ON d.name = p.processdefinition"
                + " WHERE d.processdefinitionid = 'db_context'";
        // The process table is emptied last because every subquery joins through it. Deleting it
        // first would leave the child rows with no ids to match.
        Platform.db().update("DELETE FROM pm_cust_context_history WHERE processid IN (" + processes + ")");
        Platform.db().update("DELETE FROM pm_comments WHERE processid IN (" + processes + ")");
        Platform.db().update("DELETE FROM processdata WHERE processid IN (" + processes + ")");
        Platform.db().update("DELETE FROM assignmentstable WHERE activityprocessid IN (" + processes + ")");
        Platform.db().update("DELETE FROM activities WHERE processid IN (" + processes + ")");
        Platform.db().update("DELETE FROM processes WHERE id IN (" + processes + ")");
        Platform.db().execute("DROP TABLE IF EXISTS db_ctx");
        Platform.db().update("DELETE FROM pm_datasources WHERE id = 'db_ds_ctx'");
    }

    private static String start(String number) throws Exception {
        // The initial values are what the tests compare against: customer '-' shows an untouched
        // variable, and items starts as the one-element array ['x'].
        return Platform.harness().startProcess(new File("src/test/resources/xpdl/context.xpdl"), "db_context",
                Map.of("number", number, "customer", "-", "amount", "1", "items", "x"), "admin");
    }

    private static Object run(String... parameters) throws Exception {
        String[] all = new String[parameters.length + 4];
        all[0] = "datasource=db_ds_ctx";
        all[1] = "processDefId=db_context";
        all[2] = "datasourceInputParametersId=code";
        // @number@ is replaced per process with its number variable, so a process started with
        // "N1" queries code N1.
        all[3] = "datasourceInputParametersValue=@number@";
        System.arraycopy(parameters, 0, all, 4, parameters.length);
        // No process id is passed because the task itself selects the processes from processDefId.
        return Platform.run(Kind.SCHEDULED_TASK, TASK, null, all).getResult();
    }

    @Test
    void taskWritesTheDataSourceColumnsIntoTheVariablesOfEachProcess() throws Exception {
        String process = start("N1");
        // The one process started with N1 matches one row, so customer becomes the name and amount
        // 2.5. The task also writes one history row for it.
        assertEquals("Success: 1, Errors: 0", run("outputParameterIds=name;amount", "outputVariableIds=customer;amount"));
        Map<String, Object> variables = Platform.variables(process);
        assertEquals("Ala", variables.get("customer"));
        assertEquals(2.5, variables.get("amount"));
        assertEquals(1, Platform.db().queryForObject("SELECT count(*) FROM pm_cust_context_history WHERE processid = ?", Integer.class,
                process));
    }

    @Test
    void severalRowsForOneValueVariableFollowTheHandler() throws Exception {
        String process = start("N2");
        // Three rows for a single-value variable without a handler count as one error, and the
        // variable keeps '-'.
        assertEquals("Success: 0, Errors: 1", run("outputParameterIds=name", "outputVariableIds=customer"));
        assertEquals("-", Platform.variables(process).get("customer"));
        // unique joins the distinct names in row order: Ola, Ela, Ola becomes "Ola;Ela".
        run("outputParameterIds=name", "outputVariableIds=customer", "manyValuesHandler=unique");
        assertEquals("Ola;Ela", Platform.variables(process).get("customer"));
        // first takes the lowest amount, 3, which is read back as the double 3.0.
        run("outputParameterIds=amount", "outputVariableIds=amount", "manyValuesHandler=first");
        assertEquals(3.0, Platform.variables(process).get("amount"));
    }

    @Test
    void arrayVariableTakesEveryRowAfterItsItemsWithoutOverwrite() throws Exception {
        String process = start("N2");
        // With overwriteData=false all three names are appended after 'x', including the repeated
        // 'Ola'.
        run("outputParameterIds=name", "outputVariableIds=items", "overwriteData=false");
        assertArrayEquals(new Object[] {"x", "Ola", "Ela", "Ola"}, (Object[]) Platform.variables(process).get("items"));
    }

    @Test
    void closedActivitiesAreUpdatedAndCommentedOnlyWhenAsked() throws Exception {
        String process = start("N1");
        Platform.harness().accept(process, Platform.openActivity(process), Map.of(), "admin");
        // Once register is accepted, the task skips that activity unless includeClosedActivities
        // is set, hence 0 and then 1 success.
        assertEquals("Success: 0, Errors: 0", run("activityDefId=register", "outputParameterIds=name", "outputVariableIds=customer"));
        assertEquals("Success: 1, Errors: 0", run("activityDefId=register", "includeClosedActivities=true", "outputParameterIds=name",
                "outputVariableIds=customer", "addComment=true", "commentValue=Synced"));
        assertEquals("Ala", Platform.variables(process).get("customer"));
        assertEquals(2, Platform.db().queryForObject("SELECT count(*) FROM pm_comments WHERE processid = ?", Integer.class, process));
    }

    @Test
    void missingVariableFailsTheActivityAndBadSettingsTheTask() throws Exception {
        start("N1");
        assertEquals("Success: 0, Errors: 1", run("outputParameterIds=name", "outputVariableIds=nothing"));
        // Without outputParameterIds the task returns a settings message instead of counts.
        assertEquals("Output parameters and variables must not be empty to update context", run("outputVariableIds=customer"));
        assertEquals("Datasource not found: db_ds_none", run("datasource=db_ds_none", "outputParameterIds=name",
                "outputVariableIds=customer"));
    }
}
