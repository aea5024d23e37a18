/* Stand-in for the workflow platform (see README): how a filter compares a property with its value. */
package com.valdador.pwfl.search;

public enum FilterOperator {
    EQ,
    NOTEQ,
    LT,
    ISNULL,
    NOTNULL
}
