/*
 * Tests WfActivityManager accepting and saving activities of core processes, which are started as
 * core_user through CoreFixture. Tests first take the activity on in the assignments table.
 * Several tests read DODSExtendedTransactionFactory.getTransactionCount before and after a call,
 * to show that every engine transaction opened was given back. Outcomes are read from activity
 * states, process variables and the ordered pm_activity_status rows. The last two tests check the
 * transaction plug-ins directly, as well as how a failure rolls back a Spring transaction that
 * another one has joined.
 */
package com.talrarex.enhydra.shark;

import static com.talrarex.enhydra.shark.CoreFixture.USER;
import static com.talrarex.enhydra.shark.CoreFixture.activity;
import static com.talrarex.enhydra.shark.CoreFixture.start;
import static com.talrarex.enhydra.shark.CoreFixture.state;
import static com.talrarex.enhydra.shark.CoreFixture.takeOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.enhydra.shark.usertransaction.SharkDODSExtendedUserTransaction;
import com.talrarex.enhydra.shark.transaction.SharkDODSExtendedTransaction;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.web.Platform;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.UserTransactionManager;

import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.support.TransactionTemplate;

/** Accepting and saving activities (WfActivityManager) in engine transactions made by the project's factories. */
class WfActivityManagerTest {

    @BeforeAll
    static void users() throws Throwable {
        CoreFixture.users();
    }

    /**
     * The constructor takes the activity first, then the process, user, password, user and button
     * action.
     */
    private static WfActivityManager manager(String processId, String activityId, String action) throws Exception {
        return new WfActivityManager(activityId, processId, USER, "corepw", USER, action);
    }

    /**
     * Ordering by id gives the statuses in the order they were recorded.
     */
    private static List<String> statuses(String activityId) {
        return Platform.db().queryForList("SELECT status FROM pm_activity_status WHERE activityid = ? ORDER BY id", String.class, activityId);
    }

    @Test
    void acceptsActivityWithItsButtonAndAcceptanceRules() throws Throwable {
        String process = start("amount=5", "required=core_user");
        String check = activity(process, "check");
        takeOn(check);
        // The count is read after setup, so only transactions opened by the accept itself are
        // compared.
        byte open = DODSExtendedTransactionFactory.getTransactionCount();

        manager(process, check, "approve").acceptActivity();

        assertEquals("closed.completed", state(check));
        assertEquals("open.running", state(activity(process, "next")));
        Map<String, Object> variables = Platform.variables(process);
        // With amount 5, the approve button's rules in core.xpdl produce these values. accepted
        // ends as an empty string once the only required user has accepted.
        assertEquals("high", variables.get("result"));
        assertEquals(7L, variables.get("count"));
        assertEquals(USER, variables.get("supplier"));
        assertEquals("yes", variables.get("decision"));
        assertEquals("", variables.get("accepted"));
        assertEquals(List.of("PROCESSING", "SUCCESSFUL"), statuses(check));
        // Accepting must give back every transaction slot it took.
        assertEquals(open, DODSExtendedTransactionFactory.getTransactionCount());
    }

    @Test
    void buttonActionWaitsForItsNumericCondition() throws Throwable {
        // Unlike the test above, amount is 3, count starts at 2 and two users are required.
        String process = start("amount=3", "count=2", "required=core_user;core_other");
        String check = activity(process, "check");
        takeOn(check);

        manager(process, check, "approve").acceptActivity();

        Map<String, Object> variables = Platform.variables(process);
        // The numeric condition is not met, so result stays unset and count keeps 2. supplier is
        // still set, and accepted holds core_user while core_other remains.
        assertNull(variables.get("result"));
        assertEquals(2L, variables.get("count"));
        assertEquals(USER, variables.get("supplier"));
        assertEquals("no", variables.get("decision"));
        assertEquals(USER, variables.get("accepted"));
    }

    @Test
    void acceptanceWithoutTheButtonsActionFailsAndIsRecorded() throws Throwable {
        String process = start("amount=5");
        String check = activity(process, "check");
        takeOn(check);
        byte open = DODSExtendedTransactionFactory.getTransactionCount();

        // With no button action, acceptance throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> manager(process, check, null).acceptActivity());

        assertEquals("open.running", state(check));
        // The failure is recorded as a FAILED status with its stack trace, and the activity stays
        // open.
        assertEquals(List.of("PROCESSING", "FAILED"), statuses(check));
        assertTrue(Platform.db().queryForObject("SELECT stacktrace FROM pm_activity_status WHERE activityid = ? AND status = 'FAILED'",
                String.class, check).contains("IllegalArgumentException"));
        // The "> 0 ? 1 : 0" reduces the count to at least one failure notice for the user in the
        // last minute.
        assertEquals(1, Platform.db().queryForObject("SELECT count(*) FROM pm_notifications WHERE receiver = ? AND failure "
                + "AND created > now() - interval '1 minute'", Integer.class, USER) > 0 ? 1 : 0);
        // The failed path also gives back its transaction slot.
        assertEquals(open, DODSExtendedTransactionFactory.getTransactionCount());
    }

    @Test
    void activityNotTakenOnIsRefusedUnlessOwnershipIsIgnored() throws Throwable {
        String process = start("amount=1");
        String check = activity(process, "check");

        // Without takeOn, acceptance is refused with BaseException, and the activity stays open.
        assertThrows(BaseException.class, () -> manager(process, check, "approve").acceptActivity());
        assertEquals("open.running", state(check));

        WfActivityManager manager = manager(process, check, "approve");
        // Ignoring ownership lets the same activity be accepted without being taken on.
        manager.setIgnoreOwnership(true);
        manager.acceptActivity();
        assertEquals("closed.completed", state(check));
    }

    @Test
    void savesFormValuesWithoutAccepting() throws Throwable {
        String process = start("amount=1");
        String check = activity(process, "check");
        takeOn(check);
        // VariableToProcess_UPDATE writes VarValue to the named variable. SET_DEFAULT with name
        // "supplier=<INITIATOR>" sets supplier to the process starter, core_user. The third, empty
        // form must not break saving.
        VariableListForm result = new VariableListForm();
        result.VarName = "result";
        result.VarValue = "saved";
        result.VarType = "VariableToProcess_UPDATE";
        VariableListForm supplier = new VariableListForm();
        supplier.VarName = "supplier=<INITIATOR>";
        supplier.VarValue = "";
        supplier.VarType = "SET_DEFAULT";

        new WfActivityManager(new VariableListForm[] {result, supplier, new VariableListForm()}, check, process, USER, "corepw", USER,
                "approve", Boolean.TRUE).saveActivity();

        // Saving writes the variables but leaves the activity open.
        assertEquals("open.running", state(check));
        assertEquals("saved", Platform.variables(process).get("result"));
        assertEquals(USER, Platform.variables(process).get("supplier"));
    }

    @Test
    void acceptsConcurrentlyInThePool() throws Throwable {
        String process = start("amount=1");
        String check = activity(process, "check");
        takeOn(check);
        manager(process, check, "approve").acceptActivity();
        String next = activity(process, "next");
        takeOn(next);

        WfActivityManager manager = manager(process, next, null);
        // next is accepted concurrently, so acceptActivity may return before the work is done. The
        // loop below polls for up to 100 × 100 ms = 10 s.
        assertTrue(manager.isAcceptConcurrently());
        manager.acceptActivity();

        for (int i = 0; i < 100 && state(next).startsWith("open"); i++) {
            Thread.sleep(100);
        }
        assertEquals("closed.completed", state(next));
        // Completing next also closes the process.
        assertEquals("closed.completed", Platform.db().queryForObject("SELECT state FROM processes WHERE id = ?", String.class, process));
    }

    @Test
    void engineTransactionsComeFromThePlugInsAndGiveTheirSlotBackOnce() throws Throwable {
        byte open = DODSExtendedTransactionFactory.getTransactionCount();
        // The engine's transaction comes from the project's factory, and taking it raises the open
        // count by one.
        SharkTransaction transaction = Shark.getInstance().createTransaction();
        assertTrue(transaction instanceof SharkDODSExtendedTransaction);
        assertEquals(open + 1, DODSExtendedTransactionFactory.getTransactionCount());
        transaction.commit();
        transaction.release();
        // A second release must not give the slot back twice; the count returns to exactly its
        // value before.
        transaction.release();
        assertEquals(open, DODSExtendedTransactionFactory.getTransactionCount());

        org.enhydra.shark.api.UserTransaction userTransaction = Shark.getInstance().createUserTransaction();
        assertTrue(userTransaction instanceof SharkDODSExtendedUserTransaction);
        // A user transaction from the project's plug-in can be rolled back and released.
        userTransaction.rollback();
        userTransaction.release();
    }

    @Test
    void aFailureJoiningAnOpenUserTransactionKeepsItsErrorAndRollsItBack() {
        UserTransactionManager manager = TransactionManagerFactory.getUserTransactionManager();
        TransactionTemplate template = new TransactionTemplate(manager);
        // The inner call fails inside the outer one, and the outer callback catches the error.
        // Because the inner call joined the same transaction and marked it for rollback, the outer
        // commit throws UnexpectedRollbackException.
        assertThrows(UnexpectedRollbackException.class, () -> template.execute(outer -> assertThrows(IllegalArgumentException.class,
                () -> template.execute(inner -> { throw new IllegalArgumentException("core"); }))));
        // After the rollback, no user transaction is left bound to the manager.
        assertNull(manager.getUserTransaction(), "rolled back and unbound");
    }
}
