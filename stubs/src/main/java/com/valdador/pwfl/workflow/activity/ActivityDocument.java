/* Stand-in for the workflow platform (see README): a document as an activity sees it. */
package com.valdador.pwfl.workflow.activity;

public class ActivityDocument {

    private final boolean addedHere;

    public ActivityDocument(boolean addedHere) {
        this.addedHere = addedHere;
    }

    /** Whether the document was added in this activity. */
    public boolean isAddedHere() {
        return addedHere;
    }
}
