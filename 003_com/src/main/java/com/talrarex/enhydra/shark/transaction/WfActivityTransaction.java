/*
 * Shark transaction contract for recording who accepted which activity and when, with an optional
 * failure cause, and for buffering activity documents to be written with the transaction.
 */
package com.talrarex.enhydra.shark.transaction;

import com.valdador.pwfl.shark.ActivityDocumentDo;

import java.util.Date;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;

public interface WfActivityTransaction extends SharkTransaction {

	public abstract void registerActivityAcceptance(String processId,
			String activityId, String authorUserName, Date acceptanceStart,
			Boolean checkFormAccept);
	/**
	 * Meant for an activity already registered in this transaction; WfActivityTransactionImpl
	 * throws otherwise.
	 */
	public abstract void registerActivityAcceptanceFailReason(String processId,
			String activityId, Throwable acceptanceFailReason) 
			throws TransactionException;
	public abstract void insertActivityDocument(ActivityDocumentDo add);
	public abstract List<ActivityDocumentDo> getActivityDocuments();
}
