/*
 * Static entry points that join the Shark workflow engine to the application database. Accepting
 * an activity first writes the supplied values into the activity and process contexts, then hands
 * the work to WfActivityManager with administrator credentials read from Shark properties. Other
 * methods open an assignment for a user, list the user's executed tasks through a native SQL
 * query, build a sort clause for assigned activities, and parse accept-button definitions from
 * extended attributes. The rest read XPDL extended attributes and data fields, or load the
 * documents named by the activity's DocIds variable, newest first.
 */
package com.talrarex.api.activities;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.workflow.activities.ActivityMisc;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ActivityManager {

	public static Logger log = Logger.getLogger(ActivityManager.class);

	/**
	 * Convenience overload: ownership is not ignored, and fresh I18N and I18Nxpdl instances are
	 * used.
	 */
	public static void acceptActivity(String activityId, String processId, String userName, String acceptButtonActionName, Map<String, Object> contextMap) throws Throwable {
		acceptActivity(activityId, processId, userName, acceptButtonActionName, contextMap, false,
				new I18N(),
				new I18Nxpdl());
	}

	public static void acceptActivity(String activityId, String processId, String userName, String acceptButtonActionName, Map<String, Object> contextMap,
			              boolean ignoreOwnership, I18N i18n, I18Nxpdl i18nXpdl) throws Throwable {
		// Both contexts are updated before acceptActivity runs, so the accept step sees the new
		// values; the process receives only keys it already has.
		SharkFunctions.setActivityContext(processId, activityId, contextMap);
		setProcessContextMap(processId, contextMap);

		// Double quotes are stripped from the property values; if a property is absent,
		// getProperty returns null and replaceAll throws NullPointerException.
		String adminUserName = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
		String adminPassword = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");

		WfActivityManager wfActivityManager = new WfActivityManager(activityId, processId,
				adminUserName, adminPassword,
				userName, acceptButtonActionName);
		wfActivityManager.setIgnoreOwnership(ignoreOwnership);
		wfActivityManager.setXpdl(i18nXpdl);
		wfActivityManager.acceptActivity();
	}

	/**
	 * Returns one map per finished activity of the user, newest accepted first, with keys
	 * processName, activityName and executedTime; a null column becomes "".
	 */
	public static List<Map<String, String>> getExecutedTasks(String userName) {
		Session hs = HibernateUtil.getSessionFactory().getCurrentSession();
		Transaction tx = hs.beginTransaction();
		String query = "select p." + "name as proces," + "a." + "name as activity," + "a." + "accepted," + "a.processid as processId from activities a join processes p"
				+ "  on p.id=a.processid where a.resourceid=:userName and a.state='1000007' order by a.accepted desc";
		List<Object[]> list = hs.createSQLQuery(query).setParameter("userName", userName).list();
		// The transaction is committed straight after the query, before the per-row engine
		// lookups.
		tx.commit();
		String[] keys = { "processName", "activityName", "executedTime" };

		List<Map<String, String>> activities = new ArrayList<Map<String, String>>();

		for (Object[] row : list) {
			Map<String, String> act = new HashMap<String, String>();
			int i = 0;
			for (String k : keys) {
				if (row[i] != null) {
					if (k.equals("processName")) {
						// If the engine lookup fails, including a null processId, the exception is
						// caught and the name from the processes table is kept.
						try {
							String procName = Tools.getProcessName(SharkFunctions.getWfProcess(row[3].toString()).name(), SharkFunctions.getProcessDefId(row[3].toString()));
							row[i] = procName;
						} catch (Exception e) {
							log.debug("nie mozna pobrac nazwy procesu");
						}
					}
					act.put(k, row[i].toString());
				} else {
					act.put(k, "");
				}
				i++;
			}
			activities.add(act);
		}

		return activities;
	}

	/**
	 * orderDir 0 means no ORDER BY; 1 appends DESC and 2 appends ASC. For example, orderColumn 3
	 * with orderDir 2 gives " ORDER BY actstarttime ASC ".
	 */
	public List<Map<String, Object>> getActivitiesAssignedToUser(String userName, int orderColumn, int orderDir, int offset, int maxResults, long startDate) {
		String order = "";
		if (orderDir != 0) {
			switch (orderColumn) {
				case 0:
					order = " ORDER BY procname ";
					break;
				case 1:
					order = " ORDER BY procdescr ";
					break;
				case 2:
					order = " ORDER BY actname ";
					break;
				case 3:
					order = " ORDER BY actstarttime ";
					break;
			}
			/**
			 * finalnie zbudowane zapytenie wygląda mniej więcej tak:
			 * " ORDER BY actname DESC "
			 */
			if (orderDir == 2) {
				order = order + "ASC ";
			} else if (orderDir == 1) {
				order = order + "DESC ";
			}
		}
		List<Map<String, Object>> result = ActivityMisc.getActivitiesAssignedToUser(userName, order, offset, maxResults, startDate, null, null);
		return result;
	}

	/**
	 * Returns the engine's state string, such as "open.running" or "open.not_running.suspended",
	 * which the open methods compare against.
	 */
	public static String getActivityState(String processId, String activityId) throws BaseException {
		WfActivity act = SharkFunctions.getWfActivity(processId, activityId);
		String state = act.state();
		return state;
	}

	/**
	 * Works like Activity.openActivity but takes the identifiers as arguments. It returns the
	 * state read before any change_state call, so an activity switched here reports its earlier
	 * state; an already accepted one reports its current state.
	 */
	public static String openActivity(String domain, String userName, String userPassword, String processId, String activityId) throws Exception {
		log.trace("***********************openActivity(domain=" + domain + ", userName=" + userName + ", processId=" + processId + ", " + activityId
				+ ")*******************");

		ExecutionAdministration ea1 = (Shark.getInstance()).getAdminInterface().getExecutionAdministration();
		if (domain == null || domain.compareTo("plusworkflow") == 0) {
			ea1.connect(userName, userPassword, "KlientTestowy", null);
		} else {
			ea1.connect(userName, "", "KlientTestowy", null);
		}

		WfResource newResourcer = ea1.getResource(userName);
		WfAssignment currentAssignment = null;
		currentAssignment = SharkFunctions.GetWfAssignment(ea1, processId, activityId, userName);

		if (currentAssignment != null && newResourcer.is_member_of_work_items(currentAssignment)) {
			String sActivityState = currentAssignment.activity().state();// potrzebne

			if (sActivityState.compareTo("open.not_running.suspended") == 0) {
				log.warn("Użytkownik: " + userName + " nie może wykonać tego zadania gdyz jest ono zawieszone");
				throw new Exception("Użytkownik: " + userName + " nie może wykonać tego zadania gdyz jest ono zawieszone");
			}

			String activityState = "";

			WfActivity currentActivity = currentAssignment.activity();
			if (!currentAssignment.get_accepted_status()) {
				activityState = currentActivity.state();
				log.debug("Current state:" + activityState);

				if (activityState.compareToIgnoreCase("open.running") != 0) {
					log.debug("zmieniam stan na OPEN.");

					try {
						currentActivity.change_state("open.running");
						log.debug("stan zadania zmieniony pomyslnie");

					} catch (Exception e) {
						log.error("Error - ProcessActivityAction", e);
						throw e;
					}
				}

				DBManagement.SaveAcceptedTime(activityId, true);

			} else {
				log.debug("zadanie zostało już przetworzone");
				activityState = currentActivity.state();
			}

			return activityState;

		} else {
			log.debug("Użytkownik: " + userName + " nie może wykonać tego zadania");
			throw new Exception("Użytkownik: " + userName + " nie może wykonać tego zadania");
		}
	}

	/**
	 * Builds one button map for each extended attribute whose name matches ACTION_ACCEPT_BUTTON
	 * ignoring case; its value is parsed as newline-separated key=value lines.
	 */
	public static List<Map<String, Object>> getButtonsFromActivity(String processId, String activityId) {
		String[][] ValName;
		List<Map<String, Object>> alAdditionalButtons = new ArrayList();

		try {
			ValName = Shark.getInstance().getAdminInterface().getAdminMisc().getActivitiesExtendedAttributeNameValuePairs(processId, activityId);

			for (int i = 0; i < ValName.length; i++) {
				if (ValName[i][0].compareToIgnoreCase("ACTION_ACCEPT_BUTTON") == 0) {
					String sDefinition = ValName[i][1];
					log.debug("ACTION_ACCEPT_BUTTON:" + sDefinition);
					String[] sLines = sDefinition.split("\n");
					String sButtonName = "";
					String sActionName = "";
					String jsAction = "";
					String checkForm = "";
					String confirmButton = "";
					String saveButton = "";
					String destination = "";
					Map<String, String[]> actions = new HashMap<String, String[]>();

					// A line that names one of the exact keys must contain '=', or sLine[1] throws
					// ArrayIndexOutOfBoundsException, which the BaseException handler below does
					// not catch.
					for (int p = 0; p < sLines.length; p++) {
						// Everything after the first '=' is used as the value.
						String[] sLine = sLines[p].split("=", 2);

						if (sLine[0].compareToIgnoreCase("actionName") == 0) {
							sActionName = sLine[1];
						} else if (sLine[0].compareToIgnoreCase("buttonName") == 0) {
							sButtonName = sLine[1];
						} else if (sLine[0].compareToIgnoreCase("jsAction") == 0) {
							jsAction = sLine[1];
						} else if (sLine[0].compareToIgnoreCase("checkForm") == 0) {
							checkForm = sLine[1];
						} else if (sLine[0].compareToIgnoreCase("confirmButton") == 0) {
							confirmButton = sLine[1];
						} else if (sLine[0].compareToIgnoreCase("saveButton") == 0) {
							saveButton = sLine[1];
						} else if (sLine[0].compareToIgnoreCase("destination") == 0) {
							destination = sLine[1];
						} else if (sLine[0].startsWith("action")) {
							String[] s = new String[] { sLine[0], "" };
							actions.put(sLine[0], s);
						} else if (sLine[0].startsWith("condition") && p > 0) {
							String s = sLines[p - 1].split("=")[0];
							if (actions.containsKey(s))
								actions.get(s)[1] = sLine[1];
						}
					}

					Map<String, Object> button = new HashMap<String, Object>();

					button.put("actionName", sActionName);
					button.put("checkForm", checkForm);
					button.put("jsAction", jsAction);
					button.put("buttonName", sButtonName);
					button.put("confirmButton", confirmButton);
					button.put("saveButton", saveButton);
					button.put("destination", destination);
					button.put("actions", actions);

					alAdditionalButtons.add(button);
				}
			}
			// The list is empty when no such attribute exists; an engine BaseException yields null
			// instead.
			return alAdditionalButtons;
		} catch (BaseException e) {

			log.debug(e.getMessage());

			return null;
		}
	}

	/**
	 * Only keys already present in the process context are overwritten, and other entries of
	 * ctxMap are ignored; the result is whatever SharkFunctions.SetProcessContext reports.
	 */
	public static boolean setProcessContextMap(String processId, Map<String, Object> ctxMap) throws BaseException {
		WfProcess wfProcess = SharkFunctions.getWfProcess(processId);
		Map<String, Object> procCtx = wfProcess.process_context();

		for (String s : ctxMap.keySet()) {
			if (procCtx.containsKey(s))
				procCtx.put(s, ctxMap.get(s));
		}

		return SharkFunctions.SetProcessContext(wfProcess, procCtx);
	}

	/**
	 * The activity instance is mapped to its definition id, and the attributes come from that
	 * definition in the process's XPDL.
	 */
	public static List<ExtendedAttribute> getActivityExtendedAttributes(String processId, String activityId) {
		ExtendedAttributes extAttrs = null;
		ExtendedAttribute attr;
		String actDefId = SharkFunctions.getActivityDefId(processId, activityId);
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessById(processId);

		extAttrs = wp.getActivity(actDefId).getExtendedAttributes();
		List<ExtendedAttribute> list = new ArrayList<ExtendedAttribute>();

		for (int i = 0; i < extAttrs.size(); i++) {
			attr = (ExtendedAttribute) extAttrs.get(i);
			list.add(attr);
		}

		return list;
	}

	public static List<DataField> getActivityDataFields(String processId, String activityId) {
		// The fields are read from the WorkflowProcess definition found for processId.
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessById(processId);
		DataFields df = wp.getDataFields();
		List<DataField> list = new ArrayList<DataField>();

		for (int i = 0; i < df.size(); i++) {
			list.add((DataField) df.get(i));
		}

		return list;
	}

	/**
	 * The activity context must hold a DocIds variable, cast here to String; without it the method
	 * logs and throws.
	 */
	public static List<ActivityVariable> getDocsForActivity(String processId, String activityId, String userName) throws Exception {
		Map<String, Object> ctxMap = SharkFunctions.getActivityContext(processId, activityId);

		if (ctxMap.containsKey("DocIds") == true) {
			String docIds = (String) ctxMap.get("DocIds");
			log.debug("odczytana wartosc: " + docIds);
			DBManagement dbm = new DBManagement();
			List<DocClassTable> alDocClasses = dbm.GetAllDocClasses();
			List<ActivityVariable> alFiles = new ArrayList<ActivityVariable>();

			// This list replaces the empty one created above.
			alFiles = DocumentSearch.findDocumentsForProcess(docIds, processId, activityId, userName, alDocClasses);

			// newest documents first
			Collections.sort(alFiles, new Comparator<ActivityVariable>() {

				@Override
				public int compare(ActivityVariable o1, ActivityVariable o2) {
					// Comparing o2 with o1 orders by descending date; a document with null
					// extended data or a null date throws NullPointerException during the sort.
					return o2.getExtendedDocumentData().getDate().compareTo(o1.getExtendedDocumentData().getDate());
				}
			});

			return alFiles;
		} else {
			String sError = "w zadaniu nie ma zmiennej DocIds";

			log.error(sError);

			throw new Exception(sError);
		}
	}
}
