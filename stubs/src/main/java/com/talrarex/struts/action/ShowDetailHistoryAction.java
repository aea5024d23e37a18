/* Stand-in for the workflow platform (see README): the details of an activity of a process's history (set by
 * m_histActivityId and m_processKey, or the request's histActivityId and ProcessId): request attributes
 * "histActivityId", "processKey" and "history", forward "showDetailHistory". */
package com.talrarex.struts.action;

import com.talrarex.util.HistoryVariable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowDetailHistoryAction extends Action {

    public String m_histActivityId;
    public String m_processKey;

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String activityId = m_histActivityId != null ? m_histActivityId : request.getParameter("histActivityId");
        String processId = m_processKey != null ? m_processKey : request.getParameter("ProcessId");
        request.setAttribute("histActivityId", activityId);
        request.setAttribute("processKey", processId);
        request.setAttribute("history", HistoryVariable.getProcessHistory(processId));
        return mapping.findForward("showDetailHistory");
    }
}
