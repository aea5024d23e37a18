/* Stand-in for the workflow platform (see README): a condition on a process variable ("index") used to find processes. */
package com.valdador.pwfl.workflow.process.search;

public interface IndexFilter {

    /** SQL condition on the process id column "p.id"; its values are added to the list. */
    String toSql(java.util.List<Object> values);
}
