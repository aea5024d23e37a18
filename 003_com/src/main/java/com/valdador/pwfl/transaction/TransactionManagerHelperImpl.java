/*
 * Answers whether the current thread already has a Shark transaction, counting one inherited from
 * the WfActivity transaction manager.
 */
package com.valdador.pwfl.transaction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TransactionManagerHelperImpl implements TransactionManagerHelper {

	@Autowired
	private SharkTransactionManager stm;
	
	@Override
	public boolean isExistingSharkTransaction() {
		return stm.isExistingTransaction(stm.getSharkTransaction());
	}


}
