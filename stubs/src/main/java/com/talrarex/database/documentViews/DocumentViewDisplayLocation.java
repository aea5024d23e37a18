/* Stand-in for the workflow platform (see README): where a document view is shown. */
package com.talrarex.database.documentViews;

public enum DocumentViewDisplayLocation {
    FORM, TAB, BOTH
}
