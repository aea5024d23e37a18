/*
 * Reads and writes the context variables of Shark workflow processes and activities. Each
 * operation has two forms. One takes the caller's SharkTransaction and does the work. The other
 * creates its own transaction, calls the first, and commits; on any Throwable it logs, empties
 * Shark caches and rolls back, and it always unlocks processes and releases the transaction
 * afterwards. The transaction-taking forms connect an ExecutionAdministration session with the
 * administrator credentials from Shark's properties, look up the process or activity, act on it,
 * and disconnect in finally. Wrappers report failure as false or null, while inner forms rethrow.
 */
package com.talrarex.PZ.util;

import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class SharkPZFunctions {
	public static Logger log = Logger.getLogger(SharkPZFunctions.class);
	
	/**
	 * Returns false if the inner call throws, because status keeps its initial value; no exception
	 * reaches the caller.
	 */
	public static boolean setProcessContextMap(String sProcessId, Map<String, Object> processCtx) {
		log.trace("************************* setProcessContextMap(sProcessId="+sProcessId+", Map) ********************");
		boolean status = false;
		SharkTransaction st = null;
		try {
			st = Shark.getInstance().createTransaction();
			status = setProcessContextMap(st, sProcessId, processCtx);
			st.commit();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			try {
				// If createTransaction itself failed, st is still null here and in the calls
				// below; the resulting exceptions are caught and logged one by one.
				Shark.getInstance().emptyCaches(st);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			try {
				st.rollback();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		} finally {
			// Runs on success and failure alike; unlocking comes before release, and each step has
			// its own try so a failure in one does not skip the other.
			try {
				Shark.getInstance().unlockProcesses(st);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			try {
				st.release();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}				
		return status;
	}
	
	/**
	 * Works inside the caller's transaction and does not commit; the caller must commit or roll
	 * back st.
	 */
	public static boolean setProcessContextMap(SharkTransaction st, String sProcessId, Map<String, Object> processCtx) throws Exception {
		log.trace("************************* setProcessContextMap(SharkTransaction, sProcessId="+sProcessId+", Map) ********************");
		boolean status = false;
		ExecutionAdministration ea = null;		
		try {				
			// Double quotes are stripped from the configured values, so a value written as "admin"
			// with quotes becomes admin.
			String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
				
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			// The session is bound to st and must be disconnected in finally before the caller
			// releases the transaction.
			ea.connect(st, username, password, "KlientTestowy", null);
			
			WfProcess wfProcess = ea.getProcess(st, sProcessId);
			
			// The context is written to the Shark process first and then saved through
			// DBManagement, using the XPDL package found for the same process id; both steps
			// receive the same transaction.
			SharkFunctions.SetProcessContext(st, wfProcess, processCtx);
			
			DBManagement dbm = new DBManagement();
			
			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessId(sProcessId);
			
			dbm.SaveVariableValuesToDB(st, pack, wfProcess, processCtx);
			status = true;		
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				// Disconnects only when a session was opened; an exception thrown here replaces
				// any exception already leaving the try block.
				if (st!=null && ea!=null)
					ea.disconnect(st);					
			} catch (Exception ex) {
				throw ex;
			}
		}
		return status;
	}
	
	/**
	 * Returns null when the lookup or the commit fails, so callers must check for null.
	 */
	public static Map<String, Object> getProcessContextMap(String sProcessId) {
		log.trace("************************* getProcessContextMap(sProcessId="+sProcessId+") ********************");
		SharkTransaction st = null;
		Map<String, Object> mapa = null;
		try {
			st = Shark.getInstance().createTransaction();
			mapa = getProcessContextMap(st, sProcessId);
			st.commit();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			try {
				Shark.getInstance().emptyCaches(st);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			try {
				st.rollback();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(st);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			try {
				st.release();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}				
		return mapa;
	}
	
	/**
	 * Returns the map produced by SharkFunctions.GetProcessContext for the process found under
	 * sProcessId.
	 */
	public static Map<String, Object> getProcessContextMap(SharkTransaction st, String sProcessId) throws Exception {
		log.trace("************************* getProcessContextMap(SharkTransaction, sProcessId="+sProcessId+") ********************");
		Map<String, Object> mapa = null;
		ExecutionAdministration ea = null;
		try {
			String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
					
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);
				
			WfProcess wfProcess = ea.getProcess(st, sProcessId);
			mapa = SharkFunctions.GetProcessContext(st, wfProcess);
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				if (st!=null && ea!=null) ea.disconnect(st);
			} catch (Exception ex) {
				throw ex;
			}
		}
		return mapa;
	}
	
	/**
	 * Same transaction handling as the process wrappers, returning null on any failure.
	 */
	public static Map<String, Object> getActivityContextMap( String sProcessId, String sActivityId ) {
		log.trace("************************* getActivityContextMap(sProcessId="+sProcessId+", sActivityId="+sActivityId+") ********************");
		Map<String, Object> mapa = null;
		SharkTransaction st = null;
		try {
			st = Shark.getInstance().createTransaction();
			mapa = getActivityContextMap(st, sProcessId, sActivityId);
			st.commit();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			try {
				Shark.getInstance().emptyCaches(st);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			try {
				st.rollback();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(st);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			try {
				st.release();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}				
		return mapa;
	}
	
	/**
	 * The activity is located by the process id and the activity id together.
	 */
	public static Map<String, Object> getActivityContextMap(SharkTransaction st, String sProcessId, String sActivityId) throws Exception {
		log.trace("************************* getActivityContextMap(SharkTransaction, sProcessId="+sProcessId+", sActivityId="+sActivityId+") ********************");
		Map<String, Object> mapa = null;
		ExecutionAdministration ea = null;
		try {
			String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
					
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);
			
			WfActivity wfActivity = ea.getActivity(st, sProcessId, sActivityId);
			mapa = SharkFunctions.GetActivityContext(st, wfActivity);
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				if (st!=null && ea!=null) ea.disconnect(st);
			} catch (Exception ex) {
				throw ex;
			}
		}
		return mapa;
	}
	
	/**
	 * Returns false if the inner call throws; a failed commit is logged but does not change the
	 * status.
	 */
	public static boolean setActivityContextMap( String sProcessId, String sActivityId, Map<String, Object> activityCtx ) {
		log.trace("************************* setActivityContextMap(sProcessId="+sProcessId+", sActivityId="+sActivityId+", Map) ********************");
		boolean status = false;
		SharkTransaction st = null;
		try {
			st = Shark.getInstance().createTransaction();
			status = setActivityContextMap(st, sProcessId, sActivityId, activityCtx);
			st.commit();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			try {
				Shark.getInstance().emptyCaches(st);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			try {
				st.rollback();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(st);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			try {
				st.release();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}				
		return status;
	}
	
	/**
	 * Unlike the process setter, this writes the map only to the activity through
	 * set_process_context and saves nothing through DBManagement.
	 */
	public static boolean setActivityContextMap(SharkTransaction st, String sProcessId, String sActivityId, Map<String, Object> activityCtx) throws Exception {
		log.trace("************************* setActivityContextMap(SharkTransaction, sProcessId="+sProcessId+", sActivityId="+sActivityId+", Map) ********************");
		boolean status = false;
		ExecutionAdministration ea = null;
		try {					
			String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
				
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);
			
			WfActivity wfActivity = ea.getActivity(st, sProcessId, sActivityId);
			
			wfActivity.set_process_context(st, activityCtx);
			status = true;
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				if (st!=null && ea!=null) ea.disconnect(st);
			} catch (Exception ex) {
				throw ex;
			}
		}
		return status;
	}
	
}
