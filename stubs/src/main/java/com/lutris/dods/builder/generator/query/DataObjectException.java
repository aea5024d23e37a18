/* Stand-in for the workflow platform (see README): a data object's failure to read its fields. */
package com.lutris.dods.builder.generator.query;

public class DataObjectException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataObjectException(String message) {
        super(message);
    }
}
