/*
 * Shark DODS transaction that records activity acceptances and writes one status row per accepted
 * activity once the transaction ends. Acceptances are kept in memory by process id and then
 * activity id. A successful commit writes them as SUCCESSFUL, while a failed commit or a rollback
 * writes them as FAILED with a stack trace, and a flag lets only the first of these write. Status
 * rows go through a separate Hibernate session and transaction. Activity documents are buffered
 * with store, linked to the numeric object ids of buffered process and activity rows, and inserted
 * during write.
 */
package com.talrarex.enhydra.shark.transaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.lutris.appserver.server.sql.ObjectId;
import com.lutris.dods.builder.generator.query.DataObjectException;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.workflow.activities.ActivityStatusManager;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.instancepersistence.data.ActivityDO;
import org.enhydra.shark.instancepersistence.data.ProcessDO;
import org.enhydra.shark.transaction.SharkDODSTransaction;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class WfActivityTransactionImpl extends SharkDODSTransaction implements WfActivityTransaction 
{
	/*
	 * ------------ private static final section ----------- 
	 */
	
	private static final Logger LOG = Logger.getLogger(WfActivityTransactionImpl.class);
	
	/*
	 * ------------ private class section ----------- 
	 */
	
	private class ActivityStatusData {
		
		private String authorUserName;
		private Date acceptanceStart;
		/**
		 * Null until registerActivityAcceptanceFailReason sets it; when set, it replaces the
		 * transaction-level cause in the FAILED row.
		 */
		private Throwable acceptanceFailReason;
		private Boolean checkFormAccept;
		
		ActivityStatusData(String authorUserName, Date acceptanceStart, Boolean checkFormAccept) {
			super();
			this.authorUserName = authorUserName;
			this.acceptanceStart = acceptanceStart;
			this.checkFormAccept = checkFormAccept;
		}
		
		Throwable getAcceptanceFailReason() {
			return acceptanceFailReason;
		}
		
		Date getAcceptanceStart() {
			return acceptanceStart;
		}
		
		String getAuthorUserName() {
			return authorUserName;
		}
		
		void setAcceptanceFailReason(Throwable acceptanceFailReason) {
			this.acceptanceFailReason = acceptanceFailReason;
		}
		
	}
	
	/*
	 * ------------ private section ----------- 
	 */

	private final Map<String, Map<String, ActivityStatusData>> activitiesStatusesPool
			= new HashMap<String, Map<String, ActivityStatusData>>();
	/**
	 * Set by whichever status write runs first, so a failed commit followed by rollback writes
	 * FAILED rows once.
	 */
	private final AtomicBoolean statusesSet = new AtomicBoolean();
	
	WfActivityTransactionImpl(DBTransaction transaction)
	{
		super(transaction);
	}
	
	@Override
	public void commit() throws TransactionException {
		try {
			super.commit();
			// Statuses become SUCCESSFUL only after the parent commit returns. A
			// TransactionException instead marks them FAILED with that exception and is rethrown,
			// and other exception types leave them unwritten.
			setStatusesSuccessful();
		} catch (TransactionException ex) {
			LOG.error(ex, ex);
			setStatusesFailed(ex);
			throw ex;
		}
	}
	
	@Override
	public void registerActivityAcceptance(String processId, String activityId, 
									String authorUserName, Date acceptanceStart,
									Boolean checkFormAccept) {
		// Registering the same process and activity again replaces the earlier entry, including
		// any fail reason.
		if(!activitiesStatusesPool.containsKey(processId))
			activitiesStatusesPool.put(processId, 
									 new HashMap<String, ActivityStatusData>());
		activitiesStatusesPool.get(processId).put(activityId, 
					new ActivityStatusData(authorUserName, acceptanceStart,
										   checkFormAccept));
	}

	@Override
	public void registerActivityAcceptanceFailReason(String processId, String activityId, Throwable acceptanceFailReason)
			throws TransactionException {
		// A fail reason can only be attached to an acceptance registered earlier in this
		// transaction.
		if(activitiesStatusesPool.containsKey(processId)		&&
				activitiesStatusesPool.get(processId)
									.containsKey(activityId))
			activitiesStatusesPool.get(processId).get(activityId)
									.setAcceptanceFailReason(
											acceptanceFailReason);
		else
			throw new TransactionException("Zadanie: [" + activityId + 
		  		"] z procesu: [" + processId + "] nie zostało zarejestrowane" +
		  		" w tej transakcji.");
	}
	
	@Override
	public void rollback() throws TransactionException {
		// Marks statuses failed before the parent rollback; if commit already wrote them, the flag
		// makes this a no-op.
		setStatusesFailed(new TransactionException("Wywołano rollback() " +
						"na transakcji, w której akceptowano zadanie."));
		super.rollback();
	}

	/**
	 * Returns the printed stack trace as text, or null if printing throws.
	 */
	private String getStackTrace(Throwable throwable) {
		StringWriter stringWriter = null;
		PrintWriter printWriter = null;
		try {
			stringWriter = new StringWriter();
			printWriter = new PrintWriter(stringWriter, true);
			throwable.printStackTrace(printWriter);
			return stringWriter.toString();
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex );
		} finally {
			printWriter.close();
			try {
				stringWriter.close();
			} catch (IOException ioe) {
				LOG.error(ioe.getMessage(), ioe );
			}
		}
		return null;
	}

	private void setStatusesFailed(Throwable throwable) {
		if(statusesSet.compareAndSet(false, true)) {
			// This Hibernate transaction is separate from the DODS one, so status rows commit or
			// roll back on their own.
			Transaction transaction = null;
			try {
				Session session = HibernateUtil.getSession();
				transaction = session.beginTransaction();
				for(String processId : activitiesStatusesPool.keySet()) {
					Map<String, ActivityStatusData> pool =
							activitiesStatusesPool.get(processId);
					for(String activityId : pool.keySet()) {
						ActivityStatusData statusData = pool.get(activityId);
						// The activity's own fail reason, if set, takes precedence over the cause
						// passed in.
						String stackTrace = getStackTrace(statusData
							.getAcceptanceFailReason() != null ? statusData
								.getAcceptanceFailReason() : throwable);
						Date acceptanceEnd = new Date();
						// Duration is end minus start in milliseconds, e.g. a start of 1000 and an
						// end of 4500 give 3500; a null acceptanceStart throws and rolls back
						// every row of this batch.
						ActivityStatusManager.addActivityStatus(session, processId,
								activityId, statusData.getAuthorUserName(),
								acceptanceEnd, ActivityStatusType.FAILED,
								stackTrace, acceptanceEnd.getTime() -
									statusData.getAcceptanceStart().getTime(),
								statusData.checkFormAccept);
					}
				}
				transaction.commit();
			} catch(Throwable th) {
				LOG.error(th.getMessage(), th );
				try {
					transaction.rollback();
				} catch(Throwable ths) {
					LOG.error(ths.getMessage(), ths );
				}
			}
		}
	}
	
	private void setStatusesSuccessful() {
		if(statusesSet.compareAndSet(false, true)) {
			Transaction transaction = null;
			try {
				Session session = HibernateUtil.getSession();
				transaction = session.beginTransaction();
				for(String processId : activitiesStatusesPool.keySet()) {
					Map<String, ActivityStatusData> pool =
												activitiesStatusesPool.get(processId);
					for(String activityId : pool.keySet()) {
						ActivityStatusData statusData = pool.get(activityId);
						Date acceptanceEnd = new Date();
						ActivityStatusManager.addActivityStatus(session, processId,
								activityId, statusData.getAuthorUserName(),
								acceptanceEnd, ActivityStatusType.SUCCESSFUL,
								null, acceptanceEnd.getTime() -
									statusData.getAcceptanceStart().getTime(),
									statusData.checkFormAccept );
					}
				}
				transaction.commit();
			} catch (Throwable th) {
				LOG.error(th.getMessage(), th );
				try {
					transaction.rollback();
				} catch(Throwable ths) {
					LOG.error(ths.getMessage(), ths );
				}
			}
		}
	}
	
	@Override
	public void insertActivityDocument(ActivityDocumentDo add) {
		try {
			// Ids are resolved from rows already buffered in this transaction before the document
			// itself is buffered.
			add.setActId(getActivityId(add));
			add.setProcId(getProcessId(add));
			store(add);
		} catch (Exception e) {
			LOG.error(e,e);
			throw new ServiceException(e);
		}
	}
	
	@Override
	public List<ActivityDocumentDo> getActivityDocuments() {
		
		// The type key has the form that Class.toString() produces for ActivityDocumentDo.
		Iterator i = iterator4type("class com.valdador.pwfl.shark.ActivityDocumentDo");
		List<ActivityDocumentDo> docs = new ArrayList<ActivityDocumentDo>();
		while(i.hasNext()){
			ActivityDocumentDo add = (ActivityDocumentDo) i.next();
			docs.add(add);
		}
		return docs;
	}
	
	@Override
	public void write() throws TransactionException {
		// Documents are inserted after the parent write has run.
		super.write();
		saveActivityDocuments();
	}

	private void saveActivityDocuments() {
		Iterator i = iterator4type("class com.valdador.pwfl.shark.ActivityDocumentDo");
		while(i.hasNext()){
			ActivityDocumentDo add = (ActivityDocumentDo) i.next();
			transaction.insert(add);
		}
	}
	
	/**
	 * Scans every buffered ProcessDO; when several match, the last one's object id wins, and no
	 * match gives null.
	 */
	private Long getProcessId(ActivityDocumentDo add) {
		Iterator i = iterator4type("class org.enhydra.shark.instancepersistence.data.ProcessDO");
		Long procId = null;
		while(i.hasNext()){
			ProcessDO ad = (ProcessDO) i.next();
			try {
				if(add.getProcessId().equals(ad.getId())){
					ObjectId oid = ad.get_OId();
					// The object id is narrowed to long through BigDecimal.
					procId = oid.toBigDecimal().longValue();
				}
			} catch (DataObjectException e) {
				LOG.error(e,e);
				throw new ServiceException(e);				
			}
		}
		return procId;
	}

	private Long getActivityId(ActivityDocumentDo add) {
		// Without an activity id the document gets no activity link and no scan is made.
		if(add.getActivityId() == null) return null;
		Iterator i = iterator4type("class org.enhydra.shark.instancepersistence.data.ActivityDO");
		Long actId = null;
		while(i.hasNext()) {
			ActivityDO ad = (ActivityDO) i.next();
			try {
				if(add.getActivityId().equals(ad.getId())) {
					ObjectId oid = ad.get_OId();
					actId = oid.toBigDecimal().longValue();
				}
			} catch (DataObjectException e) {
				LOG.error(e,e);
				throw new ServiceException(e);				
			}
		}
		return actId;
	}
	
}
