/* Stand-in for the workflow platform (see README): attaching an archive document to a process from the task
 * view; bDocumentAdded tells that the last attach has finished (the stand-in attaches at once). */
package com.talrarex.struts.action;

import org.apache.struts.action.Action;

public class AddDocumentToProcessAction extends Action {

    public static boolean bDocumentAdded = true;
}
