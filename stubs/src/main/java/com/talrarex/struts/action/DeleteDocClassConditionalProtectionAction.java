/* Stand-in for the workflow platform (see README): the platform's action of that name; the project only names its class (for its .do link). */
package com.talrarex.struts.action;

import org.apache.struts.action.Action;

public class DeleteDocClassConditionalProtectionAction extends Action {
}
