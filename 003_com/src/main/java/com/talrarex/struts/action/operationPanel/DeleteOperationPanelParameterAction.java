/*
 * Deletes one parameter from the logged-in user's first operation panel and then redisplays that
 * panel's parameter table. The session must hold a username; without one the request goes to the
 * welcome page. The parameter is loaded first. It is deleted only when its panel id, compared as
 * text, equals the id of the user's panel, so an id that belongs to another panel leaves the data
 * unchanged.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.util.operationPanel.OperationPanelView;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteOperationPanelParameterAction extends Action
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
		
		String sUserName = (String) session.getAttribute("username");
		String sParameterId = request.getParameter("parameterId");
		OperationPanelTable operationPanelTable = null;
		// Stays empty when the user has no panel, and the parameter list below is then loaded with
		// that empty id.
		String sPanelId = "";
		operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(sUserName);
		if(operationPanelTable != null)
		{
			sPanelId = operationPanelTable.getId().toString();
		}
		
		// parameterId must be a decimal number, because Long.valueOf throws NumberFormatException
		// when it is missing or malformed.
		OperationPanelParametersTable operationPanelParameters = OperationPanelMethods.getOperationPanelParameters(Long.valueOf(sParameterId));
		if(operationPanelParameters != null && sPanelId.equals(String.valueOf(operationPanelParameters.getPanelId())))
		{
			OperationPanelMethods.deleteOperationPanelParameters(Long.valueOf(sParameterId));
		}
				
		alOperationPanelParams = OperationPanelView.GetAllOperationPanelView(request,sPanelId);
		request.setAttribute("alOperationPanelParams", alOperationPanelParams);
		
		return mapping.findForward("showOperationPanelTable");
	}
}
