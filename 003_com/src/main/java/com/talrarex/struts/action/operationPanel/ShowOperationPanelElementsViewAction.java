/*
 * Renders the logged-in user's operation panel by loading its elements, filling in live counts for
 * counted elements and translating names before forwarding to the panel view. A counted "myview"
 * element gets the result of GetUserSearchViewSize for the view id held in its params. A counted
 * "task" element gets the number of activities assigned to the user. GetUserSearchViewSize
 * rebuilds a search form array from a stored search view, with fixed fields in slots 0-17 and
 * process variables in the slots after them. It then hands the array to DBManagement to compute
 * the returned number.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.database.workflow.activities.ActivityMisc;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.action.ShowVariablesAction;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.operationPanel.OperationPanelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class ShowOperationPanelElementsViewAction extends Action
{
	public static Logger log = Logger.getLogger(ShowOperationPanelElementsViewAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null)
		{
			return mapping.findForward("welcome");
		}
		I18NCustom customi18n = new I18NCustom(request);
		
		String sUserName = (String) session.getAttribute("username");
      	ArrayList<OperationPanelView> alOperationPanelParams = null;
		
      	// Empty when the user has no panel; the element list is then loaded with an empty id and
      	// no panel name is set.
      	String sPanelId = "";
		
      	DBManagement dbm = new DBManagement();
      	
		OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(sUserName);
		if(operationPanelTable != null)
		{
			sPanelId = operationPanelTable.getId().toString();
		}
      	
		alOperationPanelParams = OperationPanelView.GetAllOperationPanelView(request,sPanelId);
		
		
		
		Iterator<OperationPanelView> iterator = alOperationPanelParams.iterator();
		while(iterator.hasNext())
		{
			OperationPanelView operationPanelView = iterator.next();
			// Counts are computed only for elements flagged as counted and are stored as decimal
			// text, for example 7 becomes "7". Elements without the flag keep their count
			// unchanged.
			if(operationPanelView != null && operationPanelView.getIsCounted() == true )
			{
				// Element types are matched ignoring case, so "MyView" and "myview" take the same
				// branch.
				if(operationPanelView.getElementType().compareToIgnoreCase("myview")==0)
				{
					String sViewId =  operationPanelView.getParams();
					int iSize = GetUserSearchViewSize(sViewId,sUserName);
					operationPanelView.setElementCount(Integer.valueOf(iSize).toString());
				}
				if(operationPanelView.getElementType().compareToIgnoreCase("task")==0)
				{
					int iSize = ActivityMisc.countActivitiesAssignedToUser(sUserName);
					operationPanelView.setElementCount(Integer.valueOf(iSize).toString());
				}
			}
			// Applies whether or not the element is counted. The name is translated, and the view
			// name becomes the translated description of the referenced user search view; it is
			// left unchanged when that view is not found.
			if(operationPanelView.getElementType().compareToIgnoreCase("myview")==0)
			{
				operationPanelView.setName(customi18n.getString(operationPanelView.getName()));
				String sViewId =  operationPanelView.getParams();
				UserSearchViewTable usv = dbm.getUserSearchView(sViewId);
				if(usv!=null){
					operationPanelView.setElementViewName(customi18n.getString(usv.getViewDescr()));
				}
			}
			// Document class elements only get their stored name and view name translated.
			if(operationPanelView.getElementType().compareToIgnoreCase("docclass")==0){
				operationPanelView.setName(customi18n.getString(operationPanelView.getName()));
				operationPanelView.setElementViewName(customi18n.getString(operationPanelView.getElementViewName()));
			}
		}

		if(operationPanelTable != null)
		{
			request.setAttribute("operationPanelName", operationPanelTable.getName());
		}
		request.setAttribute("alOperationPanelParams", alOperationPanelParams);
		
		return mapping.findForward("showOperationPanelView");
	}
	
	 /**
	  * Returns the number computed by DBManagement.getSizeAdavanceProcessSearch for the criteria
	  * stored in user search view sViewId, as seen by sUserName. Stored rows are placed into an
	  * AdvanceVariableForm array by slot. Names in hmVariables map to fixed slots, and once the
	  * procDefId row is met its process variables are numbered from 18 upward. A process variable
	  * row therefore finds a slot only if the procDefId row comes before it in the list. Slots are
	  * indexed directly, so every position used must stay below CONST_INT_ADVANCE_FORM_SIZE.
	  */
	 public static int GetUserSearchViewSize(String sViewId, String sUserName)
	 {
		// Display names of the fixed fields are resolved for the locale that LocaleContextHolder
		// holds on this thread, not for the request.
		I18N oMessage = new I18N(LocaleContextHolder.getLocale());
		
		DBManagement dbm = new DBManagement();
		ArrayList<AdvanceSearchVariableTable> alAdvanceSearchVariable = null;
		alAdvanceSearchVariable = dbm.GetAllAdvanceSearchVariableInView(sViewId);
		String sProcDefId = "";
		WorkflowProcess wp = null;
		// slots 0-17 hold the fixed search fields, process variables are numbered from here on
		int iStartVarNr = 18; 
		// iLicznik counts the rows that found a slot and is compared with the slot count after the
		// loop.
		int iLicznik = 0,i;
		AdvanceVariableForm[] searchVariable = null;
		searchVariable = new AdvanceVariableForm[AdvanceVariableForm.CONST_INT_ADVANCE_FORM_SIZE];
		// These maps hold, per variable name, its slot, display name, data type, subtype and list
		// values and keys. The fixed fields are entered first, and process variables are added as
		// rows are read.
		HashMap<String, Integer> hmVariables = new HashMap<String, Integer> ();
		HashMap<String, String> hmVariablesViewName = new HashMap<String, String> ();
		HashMap<String, String> hmVariablesTypes = new HashMap<String, String> ();
		HashMap<String, String> hmVariablesSubTypes = new HashMap<String, String> ();
		HashMap<String, String[]> hmVariablesListValues = new HashMap<String, String[]> ();
		HashMap<String, String[]> hmVariablesListKeys = new HashMap<String, String[]> ();
		
		hmVariables.put("processType",0);
		hmVariables.put("procName",1);
		hmVariables.put("procDescr",2);
		hmVariables.put("procInitiator",3);
		hmVariables.put("procStateSelect",4);
		hmVariables.put("realizationPercent",5);
		hmVariables.put("procStart",6);
		hmVariables.put("procFinish",7);
		hmVariables.put("processDeadline",8);
		hmVariables.put("taskName",9);
		hmVariables.put("taskStateSelect",10);
		hmVariables.put("taskUser",11);
		hmVariables.put("taskStart",12);
		hmVariables.put("taskFinish",13);
		hmVariables.put("taskDeadline",14);
		hmVariables.put("onlyActiveTask",15);
		hmVariables.put("onlyLoggedUserTask",16);
		hmVariables.put("procDefId",17);
		
		hmVariablesViewName.put("processType",oMessage.getString("Typ_procesu"));
		hmVariablesViewName.put("procName",oMessage.getString("Nazwa_procesu"));
		hmVariablesViewName.put("procDescr",oMessage.getString("Opis_procesu"));
		hmVariablesViewName.put("procInitiator",oMessage.getString("Inicjator"));
		hmVariablesViewName.put("procStateSelect",oMessage.getString("Status_procesu"));
		hmVariablesViewName.put("realizationPercent",oMessage.getString("Procent_realizacji"));
		hmVariablesViewName.put("procStart",oMessage.getString("Data_rozpoczecia"));
		hmVariablesViewName.put("procFinish",oMessage.getString("Data_zakonczenia"));
		hmVariablesViewName.put("processDeadline",oMessage.getString("Przekroczenie_terminu_w_dn"));
		hmVariablesViewName.put("taskName",oMessage.getString("Nazwa_zadania"));
		hmVariablesViewName.put("taskStateSelect",oMessage.getString("Status_zadania"));
		hmVariablesViewName.put("taskUser",oMessage.getString("Uzytkownik"));
		hmVariablesViewName.put("taskStart",oMessage.getString("Data_rozpoczecia"));
		hmVariablesViewName.put("taskFinish",oMessage.getString("Data_zakonczenia"));
		hmVariablesViewName.put("taskDeadline",oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
		hmVariablesViewName.put("onlyActiveTask",oMessage.getString("Tylko_zadania_do_wykonania"));
		hmVariablesViewName.put("onlyLoggedUserTask",oMessage.getString("Tylko_moje_zadania"));
		hmVariablesViewName.put("procDefId",oMessage.getString("n_a"));

		hmVariablesTypes.put("processType","STRING");
		hmVariablesTypes.put("procName","STRING");
		hmVariablesTypes.put("procDescr","STRING");
		hmVariablesTypes.put("procInitiator","STRING");
		hmVariablesTypes.put("procStateSelect","STRING");
		hmVariablesTypes.put("realizationPercent","STRING");
		hmVariablesTypes.put("procStart","DATE");
		hmVariablesTypes.put("procFinish","DATE");
		hmVariablesTypes.put("processDeadline","INTEGER");
		hmVariablesTypes.put("taskName","STRING");
		hmVariablesTypes.put("taskStateSelect","STRING");
		hmVariablesTypes.put("taskUser","STRING");
		hmVariablesTypes.put("taskStart","DATE");
		hmVariablesTypes.put("taskFinish","DATE");
		hmVariablesTypes.put("taskDeadline","INTEGER");
		hmVariablesTypes.put("procDefId","STRING");
		
		// Only the process state field has a preset subtype.
		hmVariablesSubTypes.put("procStateSelect","LISTBOX");
		for(i=0;i<alAdvanceSearchVariable.size();i++)
		{
			AdvanceSearchVariableTable advSearchVariable = alAdvanceSearchVariable.get(i);
			log.debug("Readed from DB:" + advSearchVariable.getName() + ", " + advSearchVariable.getActive() + ", " +  advSearchVariable.getValue() + ", " +  advSearchVariable.getValue2() + ", " +  advSearchVariable.getSortType()+ ", " +  advSearchVariable.getPosition());
			String sName = advSearchVariable.getName();
			// Rows without a name are skipped and take no slot.
			if(sName == null || sName.compareToIgnoreCase("")==0) continue;
			
			String variableViewName = "";
			String variableType = "";
			String variableSubType = "";
			// Names absent from hmVariables are ignored, and that includes process variables read
			// before the procDefId row.
			Integer iIntObj = hmVariables.get(sName);
			if(iIntObj != null)
			{
				int iPos = iIntObj.intValue();
				if(sName.compareToIgnoreCase("procDefId") == 0)
				{
					String sValue = advSearchVariable.getValue();
					sProcDefId = sValue;
					// wp is set here and stays in effect for all later rows, so their names are
					// also checked against its data fields.
					wp = SharkFunctions.getWorkflowProcessByDefId(sProcDefId);

					if(sValue != null && sValue.compareToIgnoreCase("")!=0)
					{
						ShowVariablesAction showVariablesAction = new ShowVariablesAction(); 
						ArrayList alVariables = showVariablesAction.GetVarablesForProcess(sValue);
						for(int p=0;p<alVariables.size();p++)
						{
							ActivityVariable actVar = (ActivityVariable)alVariables.get(p);
							if(actVar != null)
							{
								// Each non-null process variable takes the next free slot; for
								// example, three variables take slots 18, 19 and 20 and leave
								// iStartVarNr at 21.
								hmVariables.put(actVar.getM_sVariableName(),iStartVarNr);
								iStartVarNr++;
							}
						}
					}
				}
				// A repeated name reuses its slot, and the later row's values overwrite the
				// earlier ones.
				if(searchVariable[iPos] == null)
				{
					searchVariable[iPos] = new AdvanceVariableForm();
				}
				iLicznik++;
				String sVariableName = advSearchVariable.getName();

				if( wp != null)
				{
					DataField dataField = wp.getDataField(sVariableName);
					if(dataField != null)
					{
						variableViewName = dataField.getName();
						ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
						DataType dtType = dataField.getDataType();
						
						// The basic type name is kept as text and replaces the preset type for
						// this name below only when it is non-empty.
						variableType = dtType.getDataTypes().getBasicType().getType().toString();
						
						if(variableExtendedAttributes.containsElement("SUBTYPE"))
						{
							ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
							variableSubType = ea.getVValue();
						}
						
						if(variableExtendedAttributes.containsElement("VALUES"))
						{
							ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
							String sValues = ea.getVValue();
    						
							String []sVal = sValues.split("\n");

							// A VALUES attribute written as one <...> expression gives no list and
							// clears the subtype. Any other text is split on newlines, and the
							// same lines serve as both the displayed values and the keys.
							if(sValues.indexOf('<') == 0 && sValues.indexOf('>') == sValues.length() - 1)
							{
								variableSubType = "";
							}
							else
							{
								hmVariablesListValues.put(sVariableName, sVal);
								hmVariablesListKeys.put(sVariableName, sVal);
							}
						}

						hmVariablesSubTypes.put(sVariableName,variableSubType);
					}
				}
				if(variableType.compareToIgnoreCase("") != 0)
				{
					hmVariablesTypes.put(sVariableName,variableType);
				}
				if(variableViewName.compareToIgnoreCase("") != 0)
				{
					hmVariablesViewName.put(sVariableName,variableViewName);
				}
				else
				{
					// Without a data field name, the display name falls back to the preset, which
					// is null for names that have no preset entry.
					variableViewName = hmVariablesViewName.get(sVariableName);
				}

				searchVariable[iPos].setName(sVariableName);
				searchVariable[iPos].setViewname(variableViewName);
				searchVariable[iPos].setValue(advSearchVariable.getValue());
				searchVariable[iPos].setValue2(advSearchVariable.getValue2());
				searchVariable[iPos].setPosition(advSearchVariable.getPosition());
				searchVariable[iPos].setActive(advSearchVariable.getActive());
				searchVariable[iPos].setSortType(advSearchVariable.getSortType());
				searchVariable[iPos].setUpperCase(advSearchVariable.getUppercase());
			}
		}
		// Fills every empty slot below iStartVarNr with a placeholder named by the n_a message.
		// Example: with three process variables iStartVarNr is 21, and if 12 rows matched,
		// iLicznik is 12 and the slots left unassigned get placeholders.
		if(iLicznik != iStartVarNr)
		{
			String sVariableName = "";
			for(int t=0;t<iStartVarNr;t++)
			{
				if(searchVariable[t] == null)
				{
					searchVariable[t] = new AdvanceVariableForm();
					sVariableName = oMessage.getString("n_a");
					searchVariable[t].setName(sVariableName);
				}
			}
		}
		// The caller stores this number as the element count of a myview entry.
		int iMaxPageSize = dbm.getSizeAdavanceProcessSearch(searchVariable,sUserName);
		
		return iMaxPageSize;
	 }
}
