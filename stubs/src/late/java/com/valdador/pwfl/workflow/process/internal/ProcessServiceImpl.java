/* Stand-in for the workflow platform (see README): processes and their variables, through the engine; the default
 * ProcessService. Built with the web application (not in the stand-in jar), since it holds the project's own engine
 * transaction manager (003) for subclasses such as SharkProcessServiceImpl. */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Primary
@Transactional
public class ProcessServiceImpl implements ProcessService {

    @Autowired
    protected WorkflowEngine engine;
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    protected SharkTransactionManager sharkTxManager;

    @Override
    public Process getProcess(String processId, String... joins) {
        return engine.getProcess(processId);
    }

    @Override
    public Map<String, Object> getProcessContext(String processId) {
        return engine.getProcessContext(processId);
    }

    @Override
    public void setProcessContext(String processId, Map<String, Object> context) {
        engine.setProcessContext(processId, context);
    }

    @Override
    public ProcessDefinition getProcessDefinition(String processDefId) {
        return (ProcessDefinition) sessionFactory.getCurrentSession().createCriteria(ProcessDefinition.class)
                .add(Restrictions.eq("processDefinitionId", processDefId)).setMaxResults(1).uniqueResult();
    }
}
