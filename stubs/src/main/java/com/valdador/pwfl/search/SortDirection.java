/* Stand-in for the workflow platform (see README): the direction of a sort. */
package com.valdador.pwfl.search;

public enum SortDirection {
    ASC,
    DESC
}
