/* Stand-in for the workflow platform (see README): an engine transaction. The stand-in engine works
 * inside the Spring/Hibernate transaction that the transaction's data-layer transaction holds
 * (see SharkDODSTransaction); Shark.createTransaction makes them through the transaction factory
 * that Shark.conf names. */
package org.enhydra.shark.api;

public interface SharkTransaction {

    void commit() throws TransactionException;

    void rollback() throws TransactionException;

    void release() throws TransactionException;

    void setReadOnly(boolean readOnly);
}
