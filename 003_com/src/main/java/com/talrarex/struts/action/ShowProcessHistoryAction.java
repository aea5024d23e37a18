/*
 * Shows the history of one workflow process. With srt=1, the history array already in the session
 * is reused. Otherwise the process id is taken from the request, then the form, then m_sProcessId.
 * The history is loaded and the process name is read in a read-only Shark transaction. History and
 * name go into the session, page data and an audit flag into the request, and both the early and
 * the normal path forward to showProcessHistory.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProcessHistoryForm;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.bpmn.BPMNController;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Akcja wyswietlania historii procesu
 */
public class ShowProcessHistoryAction extends Action {
	public static Logger log = Logger.getLogger(ShowProcessHistoryAction.class);

	/**
	 * Used only when neither the request nor the form gives a process id.
	 */
	public String m_sProcessId = null;

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
  {

		log.debug("******************************ShowProcessHistoryAction********************");

		ProcessHistoryForm processHistoryForm = (ProcessHistoryForm)form;

		HttpSession session = request.getSession(false);

		if (session == null || session.getAttribute("username") == null) {

			return mapping.findForward("welcome");
		}

		String refresh = "";
		refresh = request.getParameter("srt");

		// A missing srt counts as "0", which means a full reload.
		if (refresh == null) {
			refresh = "0";
		}

		log.debug("Sort:"+refresh);

		if (refresh.compareToIgnoreCase("1") == 0) {

			// With srt=1 and history still in the session, the page is redrawn without reloading.
			// With no history, the full load follows.
			HistoryVariable[] aViewList = (HistoryVariable[])session.getAttribute("activitiesHistory");

			if (aViewList != null) {
				log.debug("activitiesHistory not null:"+aViewList);
				return mapping.findForward("showProcessHistory");
			}else {
				log.debug("viewList null:"+aViewList);
			}

		}

		String procId = request.getParameter("ProcessId");
		String tasks = request.getParameter("tasks");

		// With no form, only the request parameters are used.
		if(processHistoryForm != null) {
			if (tasks == null) {
				tasks = processHistoryForm.getTasks();
			}

			if (procId == null) {
				procId = processHistoryForm.getProcessId();
			}
		}

		// StringUtils.isEmpty treats null and "" alike, so either one falls back to the field.
		if(StringUtils.isEmpty(procId) && StringUtils.isNotEmpty(m_sProcessId)) {
			log.debug("Pobieram zewnętrzne id procesu:" + m_sProcessId);
			procId = m_sProcessId;
		}

		log.debug(" procId: " + procId);

		// The history is loaded before the name is read and is stored even if the name read fails.
		HistoryVariable[] activitiesHistory = HistoryVariable.getProcessHistory(procId);

		String processName = null;
		SharkTransaction sharkTransaction = null;
		boolean auditSuccess = true;
		try {
			// On any exception the name stays null, auditSuccess becomes false and the transaction
			// is rolled back. The finally block clears the transaction on both paths, even when it
			// is still null because creating it failed.
			sharkTransaction = Shark.getInstance().createTransaction();
			sharkTransaction.setReadOnly(true);
			ExecutionAdministration ea = SharkFunctions.getExecutionAdministration(sharkTransaction);
			WfProcess proc = ea.getProcess(sharkTransaction, procId);
			processName = LanguageUtils.getProcessName(proc.name(sharkTransaction), SharkFunctions.getProcessDefId(sharkTransaction, procId));
			sharkTransaction.commit();
		} catch(Exception e) {
			log.error("Error while reading process " + procId, e);
			auditSuccess = false;
			if (sharkTransaction != null) {
				sharkTransaction.rollback();
			}
		} finally {
			SharkFunctions.ClearSharkTransaction(sharkTransaction);
		}

		Locale locale = LocaleContextHolder.getLocale();
		// "TRUE" in any case selects the "Zadan" message; any other value, including null, selects
		// "Uzytkownikow".
		if (tasks != null && tasks.compareToIgnoreCase("TRUE")==0)
			request.setAttribute("viewtasks", MessageHelper.getMessage("Zadan", locale, new Object[0]));
		else
			request.setAttribute("viewtasks", MessageHelper.getMessage("Uzytkownikow", locale, new Object[0]));

		// Trimming the URI's length off the end of the full URL leaves scheme, host and port.
		// Adding the context path gives the application's base address, stored under both
		// attributes.
		int uriLenght = request.getRequestURI().length();
		int urlLenght = request.getRequestURL().length();
		String contextPath = request.getRequestURL().toString().substring(0,	urlLenght	- uriLenght)	+ request.getContextPath();

		session.setAttribute("activitiesHistory", activitiesHistory);
		session.setAttribute("procName", processName);

		request.setAttribute("contextPath", contextPath);

		request.setAttribute("contextPath1", contextPath);
		request.setAttribute("processId", procId);
		request.setAttribute("tasks", tasks);
		request.setAttribute("simulationAvailable", BPMNController.isProcessSimulationAvailable());
		request.setAttribute("actionName", "SimulateProcess");

		request.setAttribute("auditSuccess", auditSuccess);

		return mapping.findForward("showProcessHistory");
	}

}
