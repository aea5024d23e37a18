/*
 * Static entry point that hands activity transaction creation to DODSExtendedTransactionFactory.
 */
package com.talrarex.enhydra.shark.transaction;

import org.enhydra.shark.api.TransactionException;

public abstract class TransactionManager 
{

	@Deprecated
	public static final WfActivityTransaction createWfActivityTransaction() throws TransactionException {
			return DODSExtendedTransactionFactory.createWfActivityTransaction();
	}
}
