/*
 * Builds a process view from the Shark workflow engine within a Shark transaction. It looks up the
 * engine process by id and copies its name and description into a ProcessEntity. Only when the
 * caller's joins include "processDefinition" does it also attach a ProcessDefinition carrying the
 * package id and process definition id. Any failure is rethrown as a ServiceException.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.springframework.stereotype.Service;

@Service("sharkProcessService")
public class SharkProcessServiceImpl extends ProcessServiceImpl implements ProcessService {
	
	@Override
	@SharkTransactional
	public com.valdador.pwfl.workflow.process.Process getProcess(String processId, String... joins) {
		try {
			// The same transaction st is passed to every engine call below, so all reads share one
			// transactional view.
			SharkTransaction st = sharkTxManager.getSharkTransaction();
			WfProcess proc = this.getWfProcess(st, processId);
			ProcessEntity pe = new ProcessEntity();
			pe.setDescription(proc.description(st));
			pe.setName(proc.name(st));
			pe.setProcessId(processId);
			if(this.joinProcessDefinition(joins)) {
				String processDefinitionId = SharkFunctions.getProcessDefId(st, processId);
				String packageId = SharkFunctions.getPackageManager().getPackageByWfProcess(st, proc).getId();
				ProcessDefinition pd = new ProcessDefinition();
				pd.setPackageId(packageId);
				pd.setProcessDefinitionId(processDefinitionId);
				pe.setProcessDefinition(pd);
			}
			return pe;
		}
		catch(Exception e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Matching is exact and case-sensitive, and an empty joins array (a call with no joins) yields
	 * false.
	 */
	private boolean joinProcessDefinition(String[] joins) {
		for(String join : joins) {
			if(join.equals("processDefinition")) return true;
		}
		return false;
	}
	
	private WfProcess getWfProcess(SharkTransaction st, String processId) {
		try {
			return SharkFunctions.getWfProcess(st, processId);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
}
