/*
 * Opens a workflow activity (task) for the logged-in user and forwards to the task form page. It
 * first resolves the activity and process ids from request parameters, then from instance fields,
 * then from the session. It then either hands off to the search, history or worklist actions, or
 * checks and accepts the user's assignment inside one Shark transaction. After committing, it
 * fills request attributes for the form view. With no authenticated session it stores the ids and
 * an externalClick marker in the session and forwards to "welcome"; a later call reads them back
 * from the session and clears the marker.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.talrarex.struts.form.TaskBeanForm;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.administration.CategoryDto;
import com.valdador.pwfl.workflow.form.FormBuilderService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.context.i18n.LocaleContextHolder;

public class ProcesActivityAction extends Action
{
	public static Logger log = Logger.getLogger(ProcesActivityAction.class);
	public static Logger testlog = Logger.getLogger("TestLog");
	public static Logger performanceLog = Logger.getLogger("PerformanceLog");
	/**
	 * Public instance state that another action can set before calling execute directly; the two
	 * id fields are read only when a request parameter is missing.
	 */
	public boolean m_bDefaultTab = false;
	public String m_sMessage = "";
	public String m_activityId;
	public String m_processKey;
	/**
	 * Shared across all requests in this JVM, mapping activity id to the user name accepting it.
	 * putIfAbsent lets one request per activity through, and the finally block removes the entry
	 * when it belongs to the current user, so an entry lives for one request.
	 */
	private static final ConcurrentHashMap<String, String> lockedActivities = new ConcurrentHashMap<>();
	/**
	 * Used only to serialize the system parameter categories to JSON.
	 */
	private static ObjectMapper mapper = new ObjectMapper(); // thread safe

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{

		log.debug("******************************ProcesActivityAction********************");
		Date dt = new Date();
		Locale locale = LocaleContextHolder.getLocale();
		// Passing false means no session is created here, so a request without one skips straight
		// to the "welcome" forward.
		HttpSession session = request.getSession(false);

		String sUserName = session != null ? (String) session.getAttribute("username") : null;
		String sOriginalUserName = session != null ? (String) session.getAttribute("originalusername") : null;
		
		// Tags every log line of this request with the start time and user, for example
		// "*******1700000000000_jan***** *". The tag is popped and removed before forwarding.
		NDC.push("*******" + dt.getTime() + "_" + sUserName + "***** *");
		String activityId = request.getParameter("activityId");
		String processKey = request.getParameter("processKey");
		String devMode = request.getParameter("devMode");
		String redirect = request.getParameter("redirect");
		
		// An optional message key from the request is resolved to its localized text and shown on
		// the task page, unless a later status check replaces it.
		String sMessage = request.getParameter("message");
		if (StringUtils.isNotBlank(sMessage))
		{
			sMessage = MessageHelper.getOptionalMessage(sMessage,locale);
		}
		
		// Fallback when either id is missing. Both instance fields must be non-empty to be used,
		// even if one request parameter was present. Otherwise both ids come from the session and
		// overwrite any single parameter, so activityId=5 with no processKey takes both values
		// from the session.
		if (!(activityId != null && processKey != null))
		{
			if (StringUtils.isNotEmpty(m_activityId) && StringUtils.isNotEmpty(m_processKey))
			{
				activityId = m_activityId;
				processKey = m_processKey;
				log.debug("GLOBAL VARIABLE");
			}
			else if (session != null)
			{
				activityId = (String) session.getAttribute("activityId");
				processKey = (String) session.getAttribute("processKey");
				log.debug("SESSION");
			}
		}
		// A session without a user name takes the credentials from the request parameters. The
		// domain is set to null so that the connect call below sends the password. If no username
		// parameter is sent, the request still falls to the "welcome" branch.
		if (session != null && session.getAttribute("username") == null)
		{
			session.setAttribute("username", request.getParameter("username"));
			session.setAttribute("password", request.getParameter("password"));
			session.setAttribute("domain", null);
			sUserName = (String) session.getAttribute("username");
		}
		if (session != null && session.getAttribute("username") != null)
		{

			// The marker was left by the unauthenticated branch at the end of this method. The ids
			// have already been copied into locals above, so clearing them here only stops a later
			// request from reusing them.
			String sExternalClick = (String) session.getAttribute("externalClick");
			if (sExternalClick != null)
			{
				if (sExternalClick
						.compareToIgnoreCase("ProcesActivity") == 0)
				{
					session.setAttribute("externalClick", null);
					session.setAttribute("activityId", null);
					session.setAttribute("processKey", null);
				}
			}
			String activitystate="";
			
			String sCal = request.getParameter("cal");
			String processName = request.getParameter("procName");
			String processTaskType = request.getParameter("procTaskType");
			
			log.debug("activityId: " + activityId+ " processKey: " + processKey);
			session.setAttribute("OperatorMode", "FALSE");
			
			
			// Closed or future tasks are not executed here. With procName "procname" a fresh
			// search form runs SearchTaskAction; any other name opens the history view with both
			// ids preset on it.
			if (processTaskType != null && (processTaskType
						.compareToIgnoreCase("closeTask") == 0 || 
					processTaskType.compareToIgnoreCase("futureTask") == 0))
			{

				if (processName != null && processName.compareToIgnoreCase("procname") == 0)
				{
					log.debug("call SearchTaskAction.execute");
					TaskBeanForm taskSearchBeanForm = new TaskBeanForm();
					NDC.pop();
					NDC.remove();
					SearchTaskAction searchTaskAction = new SearchTaskAction();
					return searchTaskAction.execute(mapping,
							taskSearchBeanForm, request, response);
				} else
				{
					log.debug("call ShowDetailHistoryAction.execute");
					ShowDetailHistoryAction showDetailHistoryAction = new ShowDetailHistoryAction();
					showDetailHistoryAction.m_histActivityId=activityId;
					showDetailHistoryAction.m_processKey=processKey;
					NDC.pop();
					NDC.remove();
					return showDetailHistoryAction.execute(mapping, form,
							request, response);
				}
			}

			// procName "procname" without one of those task types shows the worklist instead.
			if (processName != null)
			{

				if (processName.compareToIgnoreCase("procname") == 0)
				{
					log.debug("call showWorkListAction.execute");
					NDC.pop();
					NDC.remove();
					ShowWorkListAction showWorkListAction = new ShowWorkListAction();
					return showWorkListAction.execute(mapping, form, request, response);
				}
			}
			
			// Every Shark call up to the commit below shares this transaction, so a failure
			// anywhere rolls back the state change and the acceptance together.
			SharkTransaction sharkTransaction = Shark.getInstance().createTransaction();
			String processDefId = "";
			String activityDefId = "";
			org.enhydra.shark.xpdl.elements.Package pack = null;
			try {
				String domain = (String) session.getAttribute("domain");
				ExecutionAdministration ea1 = Shark.getInstance().getAdminInterface().getExecutionAdministration();
				// A non-null domain other than "plusworkflow" connects with an empty password;
				// otherwise the password stored in the session is used.
				if (domain != null && domain.compareTo("plusworkflow") != 0)
				{
					ea1.connect(sharkTransaction, (String) session.getAttribute("username"), "",
							"KlientTestowy", null);
				} else
				{
					ea1.connect(sharkTransaction, (String) session.getAttribute("username"),
							(String) session.getAttribute("password"), "KlientTestowy", null);
				}
				

				WfResource newResourcer = ea1.getResource(sharkTransaction, sUserName);
				
				WfAssignment currentAssignment = null;
				try
				{
					// An exception while looking up the assignment is treated as the task being
					// already done or taken, not as an error.
					currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea1, processKey, activityId, sUserName);
				} catch (Exception e)
				{
					log.debug("UWAGA. Bieżące zadanie zostało już wykonane", e);
					request.setAttribute("message","" + MessageHelper.getOptionalMessage("Uzytkownik",locale) + ": " + sUserName
					+ " " + MessageHelper.getOptionalMessage("nie_moze_wykonac_tego_zadania_gdyz_zostalo_ono_juz_wykonane_lub_jest_aktualnie_wykonywane_przez_innego_uzytkownika",locale) + ".");
					NDC.pop();
					NDC.remove();
					return mapping.findForward("notask");	
				}
				try
					{
					// With no assignment, the stored activity status chooses the message:
					// PROCESSING means another user is working on it, and any other status means
					// it is finished.
					if (currentAssignment == null)
					{
						log.debug("Użytkownik: " + sUserName + " nie może wykonać tego zadania");
						
						ActivityStatus currentStatus = ActivityStatusManagerExtended.getActivityCurrentStatus(processKey, activityId);
					
						log.debug("Status zadania: " + currentStatus.getTypeAsEnum());
						
						if (currentStatus.getTypeAsEnum() == ActivityStatusType.PROCESSING) {
							request.setAttribute("message","" + MessageHelper.getOptionalMessage("Uzytkownik",locale) + ": " + sUserName
							+ " " + MessageHelper.getOptionalMessage("nie_moze_wykonac_tego_zadania_gdyz_wykonywane_jest_ono_przez_innego_uzytkownika",locale) + ".");
						} else {
							request.setAttribute("message",
									MessageHelper.getOptionalMessage("Zadanie_zostalo_juz_zrealizowane",locale) + ".");
						}
						
						NDC.remove();
						return mapping.findForward("notask");
					}
					else if (!newResourcer.is_member_of_work_items(sharkTransaction, currentAssignment)) {
							log.debug("Użytkownik: " + sUserName + " nie może wykonać tego zadania");
							request.setAttribute("message",
									"" + MessageHelper.getOptionalMessage("Uzytkownik",locale)  + ": " + sUserName
									+ " " + MessageHelper.getOptionalMessage("nie_moze_wykonac_tego_zadania_gdyz_wykonywane_jest_ono_przez_innego_uzytkownika",locale) + ".");
							NDC.remove();
							return mapping.findForward("notask");

						}
					
				}
				catch(Exception e)
				{
					log.debug("Bieżące zadanie zostało już wykonane", e);
					log.error(e.getMessage(), e);
					request.setAttribute("message","" + MessageHelper.getOptionalMessage("Uzytkownik",locale) + ": " + sUserName
					+ " " + MessageHelper.getOptionalMessage("nie_moze_wykonac_tego_zadania_gdyz_zostalo_ono_juz_wykonane_lub_jest_aktualnie_wykonywane_przez_innego_uzytkownika",locale) + ".");
					NDC.pop();
					NDC.remove();
					return mapping.findForward("notask");					
				}

				String sActivityState = currentAssignment.activity(sharkTransaction).state(sharkTransaction);
				// Suspended activities cannot be opened; the check compares the exact state
				// string.
				if (sActivityState.compareTo("open.not_running.suspended") == 0)
				{
					log.warn("Użytkownik: " + sUserName+ " nie może wykonać tego zadania gdyz jest ono zawieszone");
					
					request.setAttribute("message","" + MessageHelper.getOptionalMessage("Uzytkownik",locale) + ": " + sUserName+ " "
							+ MessageHelper.getOptionalMessage("nie_moze_wykonac_tego_zadania_gdyz_zadanie_jest_zawieszone",locale) + ".");
					NDC.remove();
					return mapping.findForward("notask");
				}
				// Remembered so that a later request without ids can fall back to this activity.
				session.setAttribute("activityId",activityId);
				session.setAttribute("processKey",processKey);
				
				log.debug("zmieniam stan");
				WfActivity currentActivity = currentAssignment.activity(sharkTransaction);
				boolean accepted = currentAssignment.get_accepted_status(sharkTransaction);
				// Acceptance step. The activity is moved to "open.running" unless it is already in
				// that state, the accepted time is saved, and then the in-memory lock is taken.
				// The lock is taken only when the assignment was not yet accepted.
				if (accepted == false)
				{

					try
					{
						activitystate = currentActivity.state(sharkTransaction);
						log.debug("Current state:" + activitystate);
						if (activitystate.compareToIgnoreCase("open.running") != 0)
						{
							log.debug("zmieniam stan na OPEN.");
							currentActivity.change_state(sharkTransaction,"open.running");
						}
						DBManagement.SaveAcceptedTime(activityId, true);

						// A non-null return means another request already holds this activity, and
						// this request forwards to "notask" before the commit.
						if(lockedActivities.putIfAbsent(activityId, sUserName) != null) {
							log.debug("Activity[" + activityId +"] is processed by user["+ lockedActivities.get(activityId) + "]");
							request.setAttribute("message","" + MessageHelper.getOptionalMessage("Uzytkownik",locale) + ": " + sUserName
								+ " " + MessageHelper.getOptionalMessage("nie_moze_wykonac_tego_zadania_gdyz_zostalo_ono_juz_wykonane_lub_jest_aktualnie_wykonywane_przez_innego_uzytkownika",locale) + ".");
							return mapping.findForward("notask");
						}

					} catch (Exception e)
					{

						// A failed state change does not stop the request. The state is read
						// again, and if the activity is already running only a warning is logged;
						// any other state logs an error.
						activitystate = currentActivity.state(sharkTransaction);
						log.debug("Current state:" + activitystate,e);
						if (activitystate.compareToIgnoreCase("open.running") == 0)

						log.warn("WARNING: błąd przy zmianie statusu:" + e.getMessage() + "-" + e.getLocalizedMessage());
						else
						log.error(e.getMessage(),e);
					}

				}

				// The assignment is fetched again after acceptance and checked once more, so a
				// task completed or reassigned meanwhile is caught before the form is built. If
				// acceptance failed and the status is still false, these checks are skipped.
				accepted = currentAssignment.get_accepted_status(sharkTransaction);
				if (accepted == true)
				{	
					currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea1, processKey, activityId, sUserName);
					if (currentAssignment == null)
					{
						log.debug("Użytkownik: " + sUserName + " nie może wykonać tego zadania");
							
						request.setAttribute("message",
						MessageHelper.getOptionalMessage("Zadanie_zostalo_juz_zrealizowane",locale) + ".");
						NDC.pop();
						NDC.remove();
						return mapping.findForward("notask");
					} else
					{
						if (!newResourcer.is_member_of_work_items(sharkTransaction,currentAssignment))
						{ 
							log.debug("zadanie zostało już przetworzone");
							request.setAttribute("message","" + MessageHelper.getOptionalMessage("Uzytkownik",locale)+ ": " + sUserName
									+ " " + MessageHelper.getOptionalMessage("nie_moze_wykonac_tego_zadania_gdyz_wykonywane_jest_ono_przez_innego_uzytkownika",locale)	+ ".");
							NDC.pop();
							NDC.remove();
							return mapping.findForward("notask");
						}
						
					}
				}
				// Definition ids and the XPDL package are read here, inside the transaction, and
				// are later used for the activity name, package id and version attributes.
				AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
				processDefId = adminMisc.getProcessDefinitionId(sharkTransaction, processKey);
				activityDefId = adminMisc.getActivityDefinitionId(sharkTransaction, processKey, activityId);
				pack = XpdlPackageManager.getInstance().getPackageByProcessId(sharkTransaction, processKey);
				
				sharkTransaction.commit();
			} catch (Exception exception) {
				// Shark caches are emptied before the rollback, so cached objects from the failed
				// transaction are not reused; the original exception is then rethrown.
				if (sharkTransaction != null) {
					try {
						Shark.getInstance().emptyCaches(sharkTransaction);
						sharkTransaction.rollback();
					} catch (TransactionException transactionException) {
						log.error(transactionException.getMessage(), transactionException);
					}
				}
				throw exception;
			} finally {
				// Runs on every exit from the try, including the early "notask" returns, so the
				// transaction is always cleared and this user's lock released.
				if (sharkTransaction != null) {
					SharkFunctions.ClearSharkTransaction(sharkTransaction);
				}
				// release the lock only if it was taken by this user
				if (activityId != null && sUserName.equals(lockedActivities.get(activityId)) ) {
					lockedActivities.remove(activityId);
				}
			}

			// When any status record exists for this activity, the message under the key
			// "ponowna_akceptacja_warn_msg" replaces the message taken from the request.
			ActivityStatus activityStatus = ActivityStatusManagerExtended.getActivityCurrentStatus(processKey, activityId);
			if (activityStatus != null) {
				sMessage = MessageHelper.getOptionalMessage("ponowna_akceptacja_warn_msg");
			}
			
			String sRealName = Shark.getInstance().getAdminInterface()
					.getUserGroupAdministration().getUserRealName(sUserName);

			FormBuilderService formBuilderService = SpringContext.getBean(FormBuilderService.class);
			try {
				com.valdador.pwfl.workflow.process.Process process = ServiceFactory.getProcessService().getProcess(processKey);
				
				request.setAttribute("realusername", sRealName);
				request.setAttribute("taskusername", sUserName);
				request.setAttribute("originaltaskusername", sOriginalUserName);
				request.setAttribute("message", sMessage);

				request.setAttribute("processId", processKey);
				request.setAttribute("activityId", activityId);
				request.setAttribute("processDefId", processDefId);
				request.setAttribute("activityDefId", activityDefId);
				request.setAttribute("processName", process.getName());
				request.setAttribute("activityName", PackageTranslationHelper.getActivityName(pack.getId(), processDefId, activityDefId));
				request.setAttribute("packageId", pack.getId());
				request.setAttribute("packageVersion", pack.getInternalVersion());
				// The form is built for this exact process, activity and user after the assignment
				// checks have passed.
				request.setAttribute("valdadorForm", formBuilderService.buildForm(processKey, activityId, sUserName));
				// Boolean.valueOf is true only for "true" in any case; a missing or other value
				// gives false.
				request.setAttribute("devMode", Boolean.valueOf(devMode).booleanValue());
				request.setAttribute("redirect", redirect == null ? "" : redirect);
				request.setAttribute("activeTab","ShowWorkListAction.do");
				// Escaped JSON string, ready to embed in a JavaScript string literal on the page.
				request.setAttribute("systemParameters", getSystemParametersJson());
				
				Date dt2 = new Date();
				// Pipe-separated timing line, for example "|ProcesActivity|jan|act_7|342", where
				// the last field is milliseconds since the request started.
				performanceLog.debug("|ProcesActivity|"+ sUserName + "|" + activityId + "|"	+ (dt2.getTime() - dt.getTime()));
				log.debug("Execute in:"+ (dt2.getTime() - dt.getTime()));
	

				NDC.pop();
				NDC.remove();
				request.setAttribute("auditSuccess", true);
				// cal=true (in any case) returns only the task body; anything else renders the
				// full task page.
				if (StringUtils.equalsIgnoreCase(sCal, "true"))
				{
					return mapping.findForward("taskbody");
				} else
				{
					return mapping.findForward("task");
				}				
			}catch (Exception e) {
				log.error(e, e);
				throw e;
			}
		} else {
			// Stores the ids with the marker so that the next request, once the session is
			// authenticated, takes them from the session fallback and then clears the marker.
			if (session != null)
			{
				session.setAttribute("externalClick", "ProcesActivity");
				session.setAttribute("activityId", activityId);
				session.setAttribute("processKey", processKey);
			}
			NDC.pop();
			NDC.remove();
			return mapping.findForward("welcome");
		}
	}
	
	/**
	 * Loads the "systemParameters" categories and turns each into a DTO. Hidden parameters are
	 * dropped, each category's parameters are sorted, and then the categories themselves are
	 * sorted by natural ordering. The list is serialized with Jackson and escaped for JavaScript.
	 * Because peek changes each DTO's list in place, the removal and sort happen before the
	 * categories are compared.
	 */
	private String getSystemParametersJson() throws Exception
	{
		SystemParameterFinder systemParameterFinder = SpringContext.getBean(SystemParameterFinder.class);
		try {
			List<Category> categories = systemParameterFinder.getAllCategories("systemParameters");
			List<CategoryDto> categoriesDto = categories.stream()
				.map(category -> CategoryDto.create(category))
				.peek(category->category.getSystemParameters().removeIf(parameter -> parameter.isHidden()))
				.peek(category -> Collections.sort(category.getSystemParameters()))
				.sorted()
				.collect(Collectors.toList());
			return StringEscapeUtils.escapeJavaScript(mapper.writeValueAsString(categoriesDto));

		} catch (Throwable ex) {
			throw ex;
		}
	}
}
