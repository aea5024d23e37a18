/* Stand-in for the workflow platform (see README): the value type of a document-class index. */
package com.valdador.pwfl.archive;

public enum IndexType {
    STRING,
    LONG,
    DOUBLE,
    DATE,
    LIST
}
