/*
 * Activity transaction that also holds the name of a new user to notify, stored and read by its
 * callers; construction only passes the database transaction on.
 */
package com.talrarex.enhydra.shark.transaction;

import com.lutris.appserver.server.sql.DBTransaction;

public class ChangeUserTransaction extends WfActivityExtendedTransactionImpl {

	private String newUserForNotification;
	
	public ChangeUserTransaction(DBTransaction transaction) {
		super(transaction);
	}

	public String getNewUserForNotification() {
		return newUserForNotification;
	}

	public void setNewUserForNotification(String newUserForNotification) {
		this.newUserForNotification = newUserForNotification;
	}
	
}
