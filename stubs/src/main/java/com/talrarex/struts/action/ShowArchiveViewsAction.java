/* Stand-in for the workflow platform (see README): the archive page (its document classes) on a tab, with a
 * message set by the action that forwards here; forward showArchiveViews. */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowArchiveViewsAction extends Action {

    public boolean m_bDefaultTab;
    public String m_sDefaultTab;
    public String m_sMessage;
    public String m_sMessageType;

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        request.setAttribute("alDocClasses", new DBManagement().GetAllDocClasses());
        if (m_bDefaultTab) {
            request.setAttribute("defaultTab", m_sDefaultTab);
        }
        request.setAttribute("message", m_sMessage);
        request.setAttribute("messageType", m_sMessageType);
        return mapping.findForward("showArchiveViews");
    }
}
