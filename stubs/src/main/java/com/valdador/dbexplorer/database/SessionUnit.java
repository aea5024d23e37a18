/* Stand-in for the workflow platform (see README): work done within one database explorer session. */
package com.valdador.dbexplorer.database;

public interface SessionUnit<T> {

    T doWork(DatabaseSession session) throws Exception;
}
