/*
 * Creates or renames the logged-in user's operation panel from the submitted form, then shows the
 * user's search view list. Only the first panel returned for the user is touched. When none
 * exists, a new one is added with the form's name and description; otherwise that panel's name and
 * description are overwritten and saved. Afterwards every search view of type "all" for the user
 * is loaded, and its name, description and source are translated before forwarding.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.operationPanel.OperationPanelForm;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveOperationPanelAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{

		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null)
		{
			return mapping.findForward("welcome");
		}
		
		String sUserName = (String) session.getAttribute("username");
		OperationPanelForm operationPanelForm = (OperationPanelForm)form;
		String sPanelName = operationPanelForm.getPanelName();
		String sPanelDescription = operationPanelForm.getPanelDescription();
		
		OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(sUserName);
		// No panel exists yet, so addOperationPanel creates one owned by sUserName with the
		// submitted name and description.
		if(operationPanelTable == null)
		{
			OperationPanelMethods.addOperationPanel(sPanelName,sPanelDescription,sUserName);	
		}
		else
		{
			operationPanelTable.setName(sPanelName);
			operationPanelTable.setDescription(sPanelDescription);
			OperationPanelMethods.changeOperationPanel(operationPanelTable);
		}
		
		// View names and descriptions go through I18NCustom for this request, while the source is
		// resolved with MessageHelper.getMessage.
		DBManagement dbm = new DBManagement();
		ArrayList<UserSearchViewTable> alUserViews =
				dbm.GetAllUserSearchViewsForUserWithType(sUserName,
						"all");
		
		I18NCustom customi18n = new I18NCustom(request);
    	for(UserSearchViewTable userView : alUserViews){
			userView.setViewName(customi18n.getString(userView.getViewName()));
			userView.setViewDescr(customi18n.getString(userView.getViewDescr()));
			userView.setSource(MessageHelper.getMessage(userView.getSource()));
		}
		request.setAttribute("alUserViews", alUserViews);
		
		return mapping.findForward("showUserViewList");
	}
}
