/*
 * Gives access to the processes of the Shark workflow engine. It lists the process definitions of
 * all loaded packages with localized names and descriptions, narrows them to those a user may
 * create, creates and starts a process instance, and finds the process an activity belongs to.
 * Process creation runs inside one Shark transaction. That transaction is committed only after the
 * instance is started and its variables are saved, and it is cleared afterwards whether or not
 * creation succeeded.
 */
package com.talrarex.api.processes;

import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Authorization;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ProcessManager {

	public static Logger log = Logger.getLogger(ProcessManager.class);
	
	public HistoryVariable[] getProcessHistory(String processId) {
		HistoryVariable[] history = HistoryVariable.getProcessHistory(processId);
		return history;
	}
	
	public static ArrayList<ProcesType> getAllProcesses(){
		I18Nxpdl xpdl = new I18Nxpdl();
		List<WorkflowProcess> processes = SharkFunctions.getPackageManager().getAllWorkflowProcesses();
		ArrayList<ProcesType> processTypes = new ArrayList<ProcesType>();
		for (WorkflowProcess wp : processes) {
        	// The package is taken as the process definition's grandparent element in the XPDL
        	// tree; its id together with the process id forms the translation keys for the name
        	// and the description.
        	org.enhydra.shark.xpdl.elements.Package pack = (org.enhydra.shark.xpdl.elements.Package)wp.getParent().getParent();
    	
	       	String sProcDefName = xpdl.getString(XpdlKey.forPackage(pack.getId()).forProcess(wp.getId()).getKey());
	       	String sProcDefDescr = xpdl.getString(XpdlKey.forPackage(pack.getId()).forProcess(wp.getId()).getKeyDesc());
	       	ProcesType procType = new ProcesType(sProcDefName, wp.getId());
	       	procType.setSDescription(sProcDefDescr);
	       	procType.setSPackageId(pack.getId());
	       	processTypes.add(procType);
        }
		return processTypes;
	}

	public static ArrayList<ProcesType> getProcessesToStart(String userName) throws SQLException {
		
		ArrayList<ProcesType> alProcTypes = getAllProcesses();
		ArrayList<ProcesType> alNewProcTypes = new ArrayList<ProcesType>();
        for (int i=0; i < alProcTypes.size(); ++i) {
        	ProcesType procType = alProcTypes.get(i);
        	// A checkRight result of 0 grants the right. For a definition with id p1, the right
        	// checked is System.Workflow.Processes.create.p1.
        	if(Authorization.checkRight("System.Workflow.Processes.create." + procType.getSProcTypeId(), userName, false, false) == 0){
        		alNewProcTypes.add(procType);
        	}
        }
		return alNewProcTypes;
		
	}
	
	/**
	 * Errors are logged and rethrown, so callers learn that creation failed.
	 */
	public static void createProcess(String userName, String userPassword, String processId, String packageId) throws Exception {
		
		// Every connection made here passes this same fixed engine name to connect, whatever the
		// user.
		String engineName = "KlientTestowy";
		log.debug("Engine name:" + engineName);
		SharkTransaction sharkTransaction = null;
		WfProcess proc = null;
		try {

			sharkTransaction = Shark.getInstance().createTransaction();
			SharkConnection sConn = null;
			try {
				sConn = Shark.getInstance().getSharkConnection();
				// The connection is used only to create the instance and is disconnected right
				// after; the remaining steps use the transaction alone.
				sConn.connect(sharkTransaction, userName, userPassword, engineName, null);
				proc = sConn.createProcess(sharkTransaction, packageId, processId);
			} finally {
				// If getting the connection fails, sConn is still null here and there is nothing to disconnect.
				if (sConn != null) {
					sConn.disconnect(sharkTransaction);
				}
			}
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(sharkTransaction, proc);
			// Default variables are set before the process starts, its variable values are written
			// to the database after it starts, and only then is the transaction committed; an
			// exception at any step skips the commit.
			Tools.SetDefaultVariablesForCreateProcess(sharkTransaction, userName, proc, processId, pack);

			proc.start(sharkTransaction);
			DBManagement dbManagament = new DBManagement();
			dbManagament.SaveVariableValuesToDB(sharkTransaction, pack, proc, null);
			sharkTransaction.commit();
			
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			if(sharkTransaction != null) {
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}

	}
	
	public static String getProcessIdByActivityId(String activityId){
		// Uses the session bound to the current context and wraps the query in its own
		// transaction.
		Session hs = HibernateUtil.getSessionFactory().getCurrentSession();
 		Transaction tx = hs.beginTransaction();
 		
 		Object processid;
 		try {
 			// uniqueResult gives one value or null. A runtime failure, including several matching
 			// rows, rolls the transaction back and is rethrown.
 			processid = hs.createSQLQuery("select processid from activities where id=:activityId").setParameter("activityId", activityId).uniqueResult();
 		} catch (RuntimeException e) {
 			tx.rollback();
 			throw e;
 		}
 		
 		tx.commit();
 		
 		// An unknown activity id makes the query return null, and null is returned.
 		return processid == null ? null : processid.toString();
	}
}
