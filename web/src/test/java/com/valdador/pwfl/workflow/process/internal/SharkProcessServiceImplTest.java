/*
 * Checks the process service bean against a harness: reading a process with and without the
 * process definition join, and how a failed lookup inside an activity transaction affects that
 * transaction.
 */
package com.valdador.pwfl.workflow.process.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.support.TransactionTemplate;

/** 003's process service reading a process through the engine's client API in one engine transaction. */
class SharkProcessServiceImplTest {

    @Test
    void readsTheProcessAndOnRequestItsDefinition() throws Exception {
        Platform.harness();
        // The name, description and package checked below come from the fixture definition
        // acc_invoices.
        String process = Platform.startProcessOf(AccountingFixture.XPDL, "acc_invoices");
        ProcessService service = SpringContext.getBean("sharkProcessService");
        // Passing "processDefinition" asks the service to load the definition together with the
        // process.
        ProcessEntity read = (ProcessEntity) service.getProcess(process, "processDefinition");
        assertEquals(process, read.getProcessId());
        assertEquals("Accounting invoices", read.getName());
        assertEquals("Invoices of the accounting", read.getDescription());
        assertEquals("acc_invoices", read.getProcessDefinition().getProcessDefinitionId());
        assertEquals("acc", read.getProcessDefinition().getPackageId());
        // without the join the definition is not read; an unknown process is a ServiceException
        assertNull(((ProcessEntity) service.getProcess(process)).getProcessDefinition());
        assertThrows(ServiceException.class, () -> service.getProcess("acc_none"));
    }

    @Test
    void aFailureInsideAnOpenActivityTransactionKeepsItsErrorAndRollsTheTransactionBack() throws Exception {
        Platform.harness();
        ProcessService service = SpringContext.getBean("sharkProcessService");
        TransactionTemplate activity = new TransactionTemplate(TransactionManagerFactory.getWfActivityTransactionManager());
        // The inner assertThrows catches the ServiceException, yet the failure marks the
        // transaction rollback-only. The outer execute then fails to commit it and throws
        // UnexpectedRollbackException.
        assertThrows(UnexpectedRollbackException.class, () -> activity.execute(status -> assertThrows(ServiceException.class,
                () -> service.getProcess("acc_none"))));
        // After the rollback, no engine transaction stays attached to the activity transaction
        // manager.
        assertNull(TransactionManagerFactory.getWfActivityTransactionManager().getSharkTransaction());
    }
}
