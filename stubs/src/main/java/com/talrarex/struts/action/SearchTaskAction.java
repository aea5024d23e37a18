/* Stand-in for the workflow platform (see README): the task search: the session user's open activities (request
 * attribute "tasks"), forward "showSearchTasks". */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchTaskAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        request.setAttribute("tasks", ShowWorkListAction.tasks((String) request.getSession().getAttribute("username")));
        return mapping.findForward("showSearchTasks");
    }
}
