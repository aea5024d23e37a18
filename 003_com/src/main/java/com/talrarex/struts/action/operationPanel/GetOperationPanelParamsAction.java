/*
 * Builds the parameter table of the logged-in user's first operation panel. Each element's view
 * name and name are passed through I18NCustom for the current request before the list is stored as
 * a request attribute. Without a session username the request goes to the welcome page.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.operationPanel.OperationPanelView;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetOperationPanelParamsAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{

		ArrayList<OperationPanelView> alOperationPanelParams = null;

		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null)
		{
			return mapping.findForward("welcome");
		}
		I18NCustom customi18n = new I18NCustom(request);
		String sUserName = (String) session.getAttribute("username");
		
		
		// Left empty when the user owns no panel, and that empty id is then handed to
		// GetAllOperationPanelView.
		String sPanelId = "";
		OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(sUserName);
		if(operationPanelTable != null)
		{
			sPanelId = operationPanelTable.getId().toString();
		}
		alOperationPanelParams = OperationPanelView.GetAllOperationPanelView(request,sPanelId);
		
		
		// Rewrites each entry in place, so the list put into the request holds the translated
		// strings instead of the stored values.
		for(OperationPanelView operationPanelView : alOperationPanelParams){
			operationPanelView.setElementViewName(customi18n.getString(operationPanelView.getElementViewName()));
			operationPanelView.setName(customi18n.getString(operationPanelView.getName()));
		}
		
		request.setAttribute("alOperationPanelParams", alOperationPanelParams);
		
		return mapping.findForward("showOperationPanelTable");
	}
}
