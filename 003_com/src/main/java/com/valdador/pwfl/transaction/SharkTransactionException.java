/*
 * Unchecked Spring transaction exception carrying only a message, used here to wrap Shark's
 * checked transaction failures.
 */
package com.valdador.pwfl.transaction;

import org.springframework.transaction.TransactionException;

public class SharkTransactionException extends TransactionException {
    private static final long serialVersionUID = 1L;

    public SharkTransactionException(String msg) {
    	super(msg);
    }
    
}
