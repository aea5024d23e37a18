/*
 * Adds a parameter to the user's operation panel or changes an existing one, then redisplays the
 * panel's parameter table. The form's type field packs the element type and its argument as
 * "type|param". When source is ChangePanelParameter (in any case) and a parameterId is present,
 * the stored parameter is overwritten from the form; otherwise a new parameter is added. Both
 * branches write only when the target panel id equals the id of the user's first panel.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.struts.form.operationPanel.OperationPanelParametersForm;
import com.talrarex.util.Tools;
import com.talrarex.util.operationPanel.OperationPanelView;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveOperationPanelParametersAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String sFullType = "";
		String sType = "";
		String sParam= "";
		ArrayList<OperationPanelView> alOperationPanelParams = null;
		
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null)
		{
			return mapping.findForward("welcome");
		}

		OperationPanelParametersForm operationPanelParametersForm = (OperationPanelParametersForm)form;
		
		String sPanelId = operationPanelParametersForm.getPanelId();
		OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser((String) session.getAttribute("username"));
		// Null when the user has no panel; equals against null is false, so neither branch below
		// writes anything.
		Long lUserPanelId = operationPanelTable == null ? null : operationPanelTable.getId();
		String sSource = request.getParameter("source");
		String sParameterId = request.getParameter("parameterId");
		
		sFullType = operationPanelParametersForm.getTypeParameter();
		
		// The pipe is escaped because split takes a regular expression. Example: "myview|42" gives
		// type "myview" and param "42", while "task" yields one element, so param stays empty.
		String[] asTempTypes = sFullType.split("\\|");

		sType = asTempTypes[0];
		if(asTempTypes.length > 1)
		{
			sParam = asTempTypes[1];
		}
		
		if(Tools.isNullOrEmpty(sSource) == false && sSource.compareToIgnoreCase("ChangePanelParameter") == 0 
			&& Tools.isNullOrEmpty(sParameterId) == false)
		{
			OperationPanelParametersTable operationPanelParameters = OperationPanelMethods.getOperationPanelParameters(Long.valueOf(sParameterId));
			operationPanelParameters.setIs_count(operationPanelParametersForm.getIsCounted());
			operationPanelParameters.setName(operationPanelParametersForm.getName());
			operationPanelParameters.setParams(sParam);
			operationPanelParameters.setType(sType);
			operationPanelParameters.setPosition(operationPanelParametersForm.getPosition());
			// The setters above only change the loaded object, and it is persisted only if it
			// belongs to the user's panel.
			if(operationPanelParameters.getPanelId().equals(lUserPanelId))
			{
				OperationPanelMethods.changeOperationPanelParameters(operationPanelParameters);
			}
		}
		else if(new Long(sPanelId).equals(lUserPanelId))
		{
			OperationPanelMethods.addOperationPanelParameters(new Long(sPanelId),
					operationPanelParametersForm.getName(),
					sType,
					sParam, // params
					operationPanelParametersForm.getIsCounted(),
					operationPanelParametersForm.getPosition());
		}
		// Reloads the list using the form's panel id, not lUserPanelId.
		alOperationPanelParams = OperationPanelView.GetAllOperationPanelView(request,sPanelId);
		request.setAttribute("alOperationPanelParams", alOperationPanelParams);
		
		return mapping.findForward("showOperationPanelTable");
	}
}
