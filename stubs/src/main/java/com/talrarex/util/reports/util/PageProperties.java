/* Stand-in for the workflow platform (see README): how a result page is asked for: source, export, paging, order. */
package com.talrarex.util.reports.util;

public interface PageProperties {

    /** Where the request came from ("filter" for the filter form). */
    String sourceType();

    /** The displaytag export type code, or null. */
    String exportType();

    int pageSize();

    int offset();

    /** "1" for descending, else ascending. */
    String addOrderType();

    /** The column to order by, from 1 (0 for none). */
    int addOrderColNr();
}
