/* Stand-in for the workflow platform (see README): a transaction of the engine's user and group data. */
package org.enhydra.shark.api;

public interface UserTransaction {

    void commit() throws TransactionException;

    void rollback() throws TransactionException;

    void release() throws TransactionException;
}
