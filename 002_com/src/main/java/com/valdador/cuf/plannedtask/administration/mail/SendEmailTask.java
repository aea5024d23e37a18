/*
 * Sends scheduled emails to users about open workflow tasks. execute runs one native SQL query for
 * each requested task name in getProcessAndTaskInfo, sends each task row to its performer or to
 * the performer's superiors, and merges the rows per recipient. It then sends either one combined
 * mail or one mail per task. Each mail body comes from an HTML template file picked by the user's
 * language. Its placeholders are filled from the query row, the assigned users, links into the
 * application and the process variables. The ordered column map built for the query ties together
 * the SQL aliases, Hibernate scalar registration and the positional reading of result rows.
 */
package com.valdador.cuf.plannedtask.administration.mail;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.HolidaysFunctions;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.variable.format.ValueFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Registers the class as a scheduled task whose form script is the given resource; the framework
 * calls definition to learn the parameters and execute to run it.
 */
@ScheduledTask
@ScheduledTaskScript("scripts/mail/send-new-task-email-form.js")
@Slf4j
public class SendEmailTask {

	/**
	 * Column aliases used in the SQL query, which also serve as the keys of each task row map
	 * passed between the methods below.
	 */
	private static final String DEADLINETIME = "deadlinetime";
	private static final String PROCESSDEFID = "processdefid";
	private static final String RESOURCEID = "resourceid";
	private static final String PROCESSID = "processid";
	private static final String ACTIVITYSTARTTIME = "activitystarttime";
	private static final String ACTIVITYID = "activityid";
	private static final String PROCESSSTARTTIME = "processstarttime";
	/**
	 * The prefix is joined with a language code, e.g. "processname_" + "en" gives the column and
	 * key "processname_en".
	 */
	private static final String PROCESSNAME_PREFIX = "processname_";
	private static final String ACTIVITYNAME_PREFIX = "activityname_";
	private static final String ACTIVITYNAME = "activityname";
	private static final String PROCESSNAME = "processname";
	/**
	 * Compared with String.indexOf results and with the holiday check's result; any other value
	 * means something was found.
	 */
	private static final int NOT_FOUND_INDEX = -1;

	/**
	 * The services are looked up from the Spring context when the instance is created, so the
	 * context must already be running by then.
	 */
	private final UserSettingsService userSettingsService = SpringContext.getBean(UserSettingsService.class);
	private final EmailService emailService = SpringContext.getBean(EmailService.class);
	private final EmailConfigurationService emailConfigurationService = SpringContext.getBean(EmailConfigurationService.class);
	private final SystemPropertiesHelper systemPropertiesHelper = SpringContext.getBean(SystemPropertiesHelper.class);
	private final UserFinder userFinder = SpringContext.getBean(UserFinder.class);

	@Define
	public void definition(ScheduledTaskDefinitionBuilder builder) {
		builder
				.id("send-new-task-email-task")
				.name("sendTaskEmail")
				.description("sendTaskEmail_desc")
				.parameter()
					.id("process_def_id")
					.name("advancedTask.paramName.processDefId")
					.description("advancedTask.paramDesc.processDefIdCES")
					.type(Types.STRING)
					.create()
				.parameter()
					.id("task_names")
					.name("advancedTask.paramName.taskName")
					.description("advancedTask.paramDesc.taskNameCES")
					.type(Types.STRING_ARRAY)
					.create()
				.parameter()
					.id("is_superior")
					.name("advancedTask.paramName.isSuperiorCES")
					.description("advancedTask.paramDesc.isSuperiorCES")
					.type(Types.BOOLEAN)
					.create()
				.parameter()
					.id("only_own_task")
					.name("advancedTask.paramName.onlyOwnTaskCES")
					.description("advancedTask.paramDesc.onlyOwnTaskCES")
					.type(Types.BOOLEAN)
					.create()
				.parameter()
					.id("group_sending")
					.name("advancedTask.paramName.groupSendingCES")
					.description("advancedTask.paramDesc.groupSendingCES")
					.type(Types.BOOLEAN)
					.create()
				.parameter()
					.id("subject")
					.name("advancedTask.paramName.subject")
					.description("advancedTask.paramDesc.subject")
					.type(Types.STRING)
					.create()
				.parameter()
					.id("email_template")
					.name("advancedTask.paramName.emailTemplateCES")
					.description("advancedTask.paramDesc.emailTemplateCES")
					.type(Types.STRING)
					.create()
				.parameter()
					.id("skip_sending_email_on_holiday")
					.name("advancedTask.paramName.skipSendingEmailOnHoliday")
					.description("advancedTask.paramDesc.skipSendingEmailOnHoliday")
					.type(Types.BOOLEAN)
					.create()
				.parameter()
					.id("only_new_tasks")
					.name("advancedTask.paramName.onlyNewTasksCES")
					.description("advancedTask.paramDesc.onlyNewTasksCES")
					.type(Types.BOOLEAN)
					.defaultValue(false)
					.create();
	}

	/**
	 * The main run. Blank, missing or "*" task names mean all tasks. When neither is_superior nor
	 * only_own_task is set, no recipients are found and nothing is sent.
	 */
	public void execute(@Param("process_def_id") String processDefId, @Param("task_names") String[] taskDefNames, @Param("is_superior") boolean isSuperior,
					@Param("only_own_task") boolean onlyOwnTask, @Param("group_sending") boolean isGroupSending, @Param("subject") String subject,
					@Param("email_template") String emailTemplatePath, @Param("skip_sending_email_on_holiday") boolean skipSendingEmailOnHoliday,
					@Param("only_new_tasks") boolean onlyNewTasks) {
		log.info("sendNewTaskEmail(processDefId={}, taskDefNames={}, isSuperior={}, onlyOwnTask={}, isGroupSending={}, subject={}, emailTemplatePath={}, " +
				"skipSendingEmailOnHoliday={}, onlyNewTasks={})", processDefId, Arrays.toString(taskDefNames), isSuperior, onlyOwnTask, isGroupSending, subject, emailTemplatePath, skipSendingEmailOnHoliday, onlyNewTasks);
		// Start time in milliseconds, used for the duration logged at the end.
		long startTime = new Date().getTime();
		// When holiday skipping is on and today's date is found in the holiday check, the whole
		// run ends before any query.
		if (skipSendingEmailOnHoliday && HolidaysFunctions.checkHoliday(Calendar.getInstance(), null) != NOT_FOUND_INDEX) {
			log.info("Dzis jest swieto, zgodnie z ustawionym parametrem powiadomienia o nowym zadaniu nie beda wysylane");
			return;
		}
		// A single "*" later turns into LIKE '%' in the query, which matches every activity name,
		// so any other names given alongside "*" are dropped.
		if (taskDefNames == null || taskDefNames.length == 0 || Arrays.asList(taskDefNames).contains("*")) taskDefNames = new String[] {"*"};

		Long activatedAfter = null;
		if (onlyNewTasks) {
			// The window comes from a system property in minutes; e.g. 30 gives now minus
			// 1,800,000 ms, and only activities activated after that instant are kept.
			long newActivityTimeMinutes = SystemProperties.getLong(DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES);
			activatedAfter = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(newActivityTimeMinutes);
		}

		// The LinkedHashMap keeps recipients in order of first appearance, and rows found for each
		// task name are appended to that recipient's list.
		Map<String, List<Map<String, String>>> recipientsNotifications = new LinkedHashMap<>();
		for (String taskDefName : taskDefNames) {
			List<Map<String, String>> taskInfo = getProcessAndTaskInfo(processDefId, taskDefName, activatedAfter);
			Map<String, List<Map<String, String>>> recipientsToMailInfo = getAllRecipientsForEmailSending(isSuperior, onlyOwnTask, taskInfo);
			for (Map.Entry<String, List<Map<String, String>>> entry : recipientsToMailInfo.entrySet()) {
				recipientsNotifications.computeIfAbsent(entry.getKey(), key -> new LinkedList<>()).addAll(entry.getValue());
			}
		}

		// Built once per run and passed to every mail, so process variables holding a username can
		// be shown as the user's full name.
		Map<String, String> usernameToRealNameCache = prepareUsernameToRealNameCache(); //Cache usernameow-> pelna nazwa
		for (Map.Entry<String, List<Map<String, String>>> entry : recipientsNotifications.entrySet()) {
			String recipient = entry.getKey();
			List<Map<String, String>> recipientNotification = entry.getValue();
			// The address comes from the workflow engine's user-group administration; recipients
			// with a blank address are skipped with a warning, and their tasks are dropped.
			String userEmail = Sneaky.throwing(() -> Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserEMailAddress(recipient));
			if (StringUtils.isBlank(userEmail)) {
				log.warn("Nie mozna wyslać maila do uzytkownika <{}> gdyż nie ma on ustawionego adresu email", recipient);
				continue;
			}

			if (isGroupSending) {
				// One mail lists all of the recipient's tasks. If the template cannot be read, no
				// mail is sent.
				sendEmail(userEmail, subject, prepareGroupEmailToSend(recipientNotification, usernameToRealNameCache, emailTemplatePath, recipient));
			} else {
				// One mail per task; the template file is read again for each one.
				for (Map<String, String> taskParams : recipientNotification) {
					sendEmail(userEmail, subject, prepareIndividualEmailToSend(taskParams, usernameToRealNameCache, emailTemplatePath, recipient));
				}
			}
		}
		// Logs the elapsed milliseconds since startTime, formatted by the shared duration helper.
		log.info("Czas wykonywania zadania zaplanowanego {}: {}", "sendNewTaskEmail", CUFTools.plannedTaskDuration(new Date().getTime() - startTime));
	}

	/**
	 * When two users share a username, the first full name is kept, so toMap does not throw on
	 * duplicate keys.
	 */
	private Map<String, String> prepareUsernameToRealNameCache() {
		return userFinder.getAll().stream()
				.collect(Collectors.toMap(User::getUserName, User::getFullName, (user1, user2) -> user1));
	}

	/**
	 * Maps each recipient to the task rows they should hear about. With onlyOwnTask and not
	 * isSuperior, the performer gets the row. With isSuperior, each superior of the performer gets
	 * it and onlyOwnTask has no effect. With neither flag, the map stays empty. For example, a row
	 * performed by u1 whose superiors are s1 and s2 lands in the lists of s1 and s2.
	 */
	private Map<String, List<Map<String, String>>> getAllRecipientsForEmailSending(boolean isSuperior, boolean onlyOwnTask, List<Map<String, String>> taskResults) {
		Map<String, List<Map<String, String>>> recipientsNotification = new HashMap<>();
		for (Map<String, String> mapResult : taskResults) {
			// A literal equal to the RESOURCEID constant, so this is the assigned resource column
			// of the row.
			String performer = mapResult.get("resourceid");
			if (onlyOwnTask && !isSuperior) {
				List<Map<String, String>> recipientNotification = Optional.ofNullable(recipientsNotification.get(performer)).orElseGet(LinkedList::new);
				recipientNotification.add(mapResult);
				recipientsNotification.put(performer, recipientNotification);
			}
			else if (isSuperior) {
				List<String> superiors = SpringContext.getBean(PositionFinder.class).getUserSuperiors(performer);
				for (String superior : superiors) {
					List<Map<String, String>> recipientNotification = Optional.ofNullable(recipientsNotification.get(superior)).orElseGet(LinkedList::new);
					recipientNotification.add(mapResult);
					recipientsNotification.put(superior, recipientNotification);
				}
			}
		}
		return recipientsNotification;
	}

	/**
	 * Returns one map per open activity assignment. Each map holds the string columns listed in
	 * hmQueryIds, plus a localized process and activity name for each supported language. Rows
	 * come newest activation first.
	 */
	private List<Map<String, String>> getProcessAndTaskInfo(String processDefId, String taskDefName, Long activatedAfter) {
		List<Map<String, String>> results = new LinkedList<>();
		List<String> supportedLocales = systemPropertiesHelper.getSupportedLanguagesParameter();
		StringBuilder sQuery = new StringBuilder("SELECT ");

		// For each supported language, two subselects add the translated process name and activity
		// name, e.g. processname_en and activityname_en; they are null when no translation exists.
		for (String locale : supportedLocales) {
			sQuery.append("(SELECT pt.name FROM pm_process_translation pt WHERE pt.processId = processes.id AND pt.language = '")
					.append(locale).append("' ) ").append(PROCESSNAME_PREFIX + locale).append(", ");
			sQuery.append("(SELECT at.name FROM pm_activity_translation at WHERE at.packageid = processdefinitions.packageid" +
					" and at.processdefid = processdefinitions.processdefinitionid" +
					" and at.activitydefid = activities.activitydefinitionid" +
					" and at.language = '").append(locale).append("' ) ").append(ACTIVITYNAME_PREFIX + locale).append(", ");
		}
		// Joins each assignment to its activity, process and process definition. The LEFT JOIN to
		// the earliest deadline per activity keeps activities without deadlines, and their
		// deadlinetime is then null.
		sQuery.append("processes.started processstarttime, assignmentstable.activityid activityid," +
				"assignmentstable.activityprocessid processid, activities.activated activitystarttime, assignmentstable.resourceid resourceid," +
				" processdefinitions.processdefinitionid processdefid, d.min_deadlinetime deadlinetime " +
				" FROM assignmentstable" +
				" JOIN " +
				" activities ON assignmentstable.activityid = activities.id" +
				" JOIN " +
				" processes ON assignmentstable.activityprocessid = processes.id" +
				" LEFT JOIN (" +
					" SELECT activity, MIN(timelimit) AS min_deadlinetime" +
					" FROM deadlines" +
					" GROUP BY activity" +
				") d ON assignmentstable.activity = d.activity" +
				" JOIN " +
				" processdefinitions ON assignmentstable.activityprocessdefname = processdefinitions.name ");
		// Insertion order must match the SELECT column order: scalars are registered in this
		// order, and each result row is read back by position over these same keys.
		Map<String, Type> hmQueryIds = new LinkedHashMap<>();
		Map<String, Object> hmWhereCondition = new HashMap<>();

		for (String locale : supportedLocales) {
			hmQueryIds.put(PROCESSNAME_PREFIX + locale, StandardBasicTypes.STRING);
			hmQueryIds.put(ACTIVITYNAME_PREFIX + locale, StandardBasicTypes.STRING);
		}

		hmQueryIds.put(PROCESSSTARTTIME, StandardBasicTypes.LONG);
		hmQueryIds.put(ACTIVITYID, StandardBasicTypes.STRING);
		hmQueryIds.put(ACTIVITYSTARTTIME, StandardBasicTypes.LONG);
		hmQueryIds.put(PROCESSID, StandardBasicTypes.STRING);
		hmQueryIds.put(RESOURCEID, StandardBasicTypes.STRING);
		hmQueryIds.put(PROCESSDEFID, StandardBasicTypes.STRING);
		// Read as a string, even though it holds a time value; prepareEmailContent parses it with
		// Long.valueOf before computing the overdue days.
		hmQueryIds.put(DEADLINETIME, StandardBasicTypes.STRING);

		StringBuilder sbQuery = new StringBuilder(sQuery.toString());
		// The query keeps only activities whose state code is below this threshold.
		sbQuery.append("WHERE activities.state < 1000006 ");
		// A blank or "*" process definition id adds no filter, so every process definition is
		// searched.
		if (StringUtils.isNotBlank(processDefId) && processDefId.compareTo("*") != 0) {
			sbQuery.append("AND processdefinitions.processdefinitionid=(:processDefId) ");
			hmWhereCondition.put("processDefId", processDefId);
		}
		if (StringUtils.isNotBlank(taskDefName)) {
			sbQuery.append("AND ");
			// Wildcards become SQL LIKE patterns, e.g. "Approve*" becomes "Approve%". Names
			// without "*" must match exactly.
			if (taskDefName.contains("*")) {
				sbQuery.append("activities.name LIKE(:activityname)");
				taskDefName = taskDefName.replace("*", "%");
			} else {
				sbQuery.append("activities.name=(:activityname)");
			}
			hmWhereCondition.put(ACTIVITYNAME, taskDefName);
		}

		// activities.activated is compared in the same millisecond units that prepareEmailContent
		// later turns into a Date.
		if (activatedAfter != null) {
			sbQuery.append(" AND activities.activated > (:activatedAfter) ");
			hmWhereCondition.put("activatedAfter", activatedAfter);
		}

		sbQuery.append(" ORDER BY activities.activated DESC");
		sQuery = new StringBuilder(sbQuery.toString());

		List<Object[]> result = createHibernateQuery(sQuery.toString(), hmQueryIds, hmWhereCondition);

		Set<String> queryIds = hmQueryIds.keySet();
		// Columns are paired with keys by position. Long values become decimal strings, and other
		// values are cast to String, so a null column is stored as a null value.
		for (Object[] row : result) {
			int i = 0;
			HashMap<String, String> hmRow = new HashMap<>();
			for (String sQueryIdsKey : queryIds) {
				Object column = row[i];
				i++;
				if (column instanceof Long) {
					Long longColumn = (Long) column;
					hmRow.put(sQueryIdsKey, longColumn.toString());
				} else {
					hmRow.put(sQueryIdsKey, (String) column);
				}
			}
			results.add(hmRow);
		}
		return results;
	}

	private String prepareGroupEmailToSend(List<Map<String, String>> recipientNotification, Map<String, String> usernameToRealNameCache, String emailTemplate, String username) {
		try {
			// Uses the user's saved locale, or else the locale bound to the current thread.
			Locale userLocale = Optional.ofNullable(userSettingsService.getUserLocale(username)).orElse(LocaleContextHolder.getLocale());

			String emailContent = getEmailContentFromFile(emailTemplate, userLocale.getLanguage());

			String rowsPrefix = "@@rows@@";
			String endRowsPrefix = "@@end_rows@@";
			int groupTemplateStartPosition = emailContent.indexOf(rowsPrefix);
			int groupTemplateEndPosition = emailContent.indexOf(endRowsPrefix);

			if (groupTemplateStartPosition == NOT_FOUND_INDEX || groupTemplateEndPosition == NOT_FOUND_INDEX) {
				throw new IllegalArgumentException("@@rows@@ or @@end_rows@@ not found inside email template");
			}

			String row = emailContent.substring(groupTemplateStartPosition + rowsPrefix.length(), groupTemplateEndPosition);
			StringBuilder newRow = new StringBuilder();
			for (Map<String, String> mapTaskParams : recipientNotification) {
				newRow.append(prepareEmailContent(row, mapTaskParams, userLocale, usernameToRealNameCache));
			}

			// The head and tail are passed with null parameters, so prepareEmailContent returns
			// them unchanged and the task placeholders stay literal there.
			String startPart = prepareEmailContent(emailContent.substring(0, groupTemplateStartPosition), null, userLocale, usernameToRealNameCache);
			String endPart = prepareEmailContent(emailContent.substring(groupTemplateEndPosition + endRowsPrefix.length()), null, userLocale, usernameToRealNameCache);
			return startPart + newRow + endPart;
		} catch (IOException | BaseException e) {
			log.error(e.getMessage(), e);
		}
		// Reached only after a read or workflow failure; the null makes sendEmail log a warning
		// and skip this recipient.
		return null;
	}

	/**
	 * Renders the whole template for a single task. It returns null on read or workflow failures,
	 * and sendEmail then skips the mail.
	 */
	private String prepareIndividualEmailToSend(Map<String, String> taskParams, Map<String, String> usernameToRealNameCache, String emailTemplate, String username) {
		try {
			Locale userLocale = Optional.ofNullable(userSettingsService.getUserLocale(username)).orElse(LocaleContextHolder.getLocale());

			String emailContent = getEmailContentFromFile(emailTemplate, userLocale.getLanguage());
			return prepareEmailContent(emailContent, taskParams, userLocale, usernameToRealNameCache);

		} catch (IOException | BaseException e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Fills one template fragment in two passes: first the fixed task placeholders, then one
	 * placeholder for each process variable. A null map means a template part with no task, which
	 * is returned as it is.
	 */
	private String prepareEmailContent(String row, Map<String, String> mapTaskParams, Locale userLocale, Map<String, String> usernameToRealNameCache) throws BaseException {
		if (mapTaskParams == null) {
			return row;
		}
		// The formats use the JVM default time zone. For example, an activation at
		// 1,700,000,000,000 ms prints the date and time as local wall-clock values.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");

		Date dateActivity = new Date(Long.parseLong(mapTaskParams.get(ACTIVITYSTARTTIME)));
		String activityDate = simpleDateFormat.format(dateActivity);
		String activityTime = simpleTimeFormat.format(dateActivity);

		Date dateProcess = new Date(Long.parseLong(mapTaskParams.get(PROCESSSTARTTIME)));
		String processDate = simpleDateFormat.format(dateProcess);
		String processTime = simpleTimeFormat.format(dateProcess);

		String processId = mapTaskParams.get(PROCESSID);
		String activityId = mapTaskParams.get(ACTIVITYID);
		// Full names of the assigned users, or an empty string when there is no activity id.
		String taskUsers = getAssignedUsers(processId, activityId);
		String httpSystemLink = SpringContext.getBean(SystemPropertiesHelper.class).prepareHttpLinkParameter();
		// Two HTML anchors are built, one opening the task and one its history, using the process
		// key and activity id as query parameters. Their text comes from localized messages.
		String link = httpSystemLink + "/ProcesActivity.do?processKey=" + processId + "&activityId=" + activityId;
		link = "<A Href=" + link + ">" + MessageHelper.getMessage("Przejdz_do_zadania", userLocale) + "</A>";
		String historyLink = httpSystemLink + "/ShowDetailHistory.do?ProcessId=" + processId + "&histActivityId=" + activityId;
		historyLink = "<A Href=" + historyLink + ">" + MessageHelper.getMessage("Zobacz_zadanie", userLocale) + "</A>";

		// No deadline gives an empty string. Otherwise getDeadline gives the overdue days, which
		// is also empty when the deadline has not passed.
		String deadline = Optional.ofNullable(mapTaskParams.get(DEADLINETIME)).map(Long::valueOf)
				.map(this::getDeadline)
				.orElse("");

		// The token is a regular expression whose parentheses only group, so the text replaced in
		// the template is @taskUsers@; a null value leaves the token untouched.
		row = replace(row, "(@taskUsers@)", taskUsers);
		row = replace(row, "(@processtype@)", mapTaskParams.get(PROCESSDEFID));
		row = replace(row, "(@processname@)", getLocalizedProperty(mapTaskParams, PROCESSNAME, userLocale));
		row = replace(row, "(@activitystarttime@)", activityTime);
		row = replace(row, "(@activitystartday@)", activityDate);
		row = replace(row, "(@processstartday@)", processDate);
		row = replace(row, "(@processstarttime@)", processTime);
		row = replace(row, "(@activityid@)", mapTaskParams.get(ACTIVITYID));
		row = replace(row, "(@activityname@)", getLocalizedProperty(mapTaskParams, ACTIVITYNAME, userLocale));
		row = replace(row, "(@deadlinetime@)", deadline);
		// Both spellings of the deadline token are accepted in templates.
		row = replace(row, "(@deadlineTime@)", deadline);
		row = replace(row, "(@link@)", link);
		row = replace(row, "(@historylink@)", historyLink);

		// Loads the process variables from the workflow engine, along with the process definition.
		// Each data field then decides how that variable's value is formatted.
		Map<String, Object> processContext = SharkFunctions.GetProcessContext(SharkFunctions.getWfProcess(mapTaskParams.get(PROCESSID)));
		Iterator<String> indicesIterator = processContext.keySet().iterator();
		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessById(mapTaskParams.get(PROCESSID));
		while(indicesIterator.hasNext()){
			String variableName = indicesIterator.next();
			Object objValue = processContext.get(variableName);
			if(objValue != null) {
				String value = ValueFormatter.getFormattedValue(objValue, workflowProcess.getDataField(variableName));
				// The variable name becomes part of a regex; the value is quoted, since '$' and '\'
				// have special meaning in a replacement string.
				row = row.replaceAll("(@" + variableName + "@)", Matcher.quoteReplacement(StringEscapeUtils.escapeHtml4(value)));
				// When the formatted value is a known username, @realusername_<variable>@ becomes
				// that user's full name; otherwise that token is left as it is.
				if (usernameToRealNameCache.containsKey(value)) {
					String realName = usernameToRealNameCache.get(value);
					row = row.replaceAll("(@realusername_" + variableName + "@)", Matcher.quoteReplacement(StringEscapeUtils.escapeHtml4(realName)));
				}
			} else {
				// Variables with a null value are blanked out, so their tokens do not show up in
				// the mail.
				row = row.replaceAll("(@" + variableName + "@)", "");
			}
		}
		return row;
	}

	/**
	 * Skips null replacements, so a missing column leaves its token in the text instead of causing
	 * a NullPointerException.
	 */
	private String replace(String row, String toReplace, String replacement) {
		return replacement == null ? row : row.replaceAll(toReplace, replacement);
	}

	/**
	 * Builds keys such as "activityname_en" from the user's language. If that language is not
	 * among the supported ones, the key is absent and the result is null.
	 */
	private String getLocalizedProperty(Map<String, String> map, String property, Locale locale) {
		return map.get(property + "_" + locale.getLanguage());
	}

	/**
	 * Uses the activity's resource id when it is set, or else every user in its assignments, and
	 * joins their full names with ", ". For example, two users named X and Y give "X, Y". The join
	 * used here concatenates its arguments without a separator, which is why ", " is passed as its
	 * own element.
	 */
	private String getAssignedUsers(String processId, String activityId) {
		String taskUsers = "";
		if (StringUtils.isBlank(activityId)) {
			return taskUsers;
		}
		UserService userService = ServiceFactory.getUserService();
		ActivityService activityService = ServiceFactory.getActivityService();
		List<User> users = new LinkedList<>();
		ActivityEntity activity = (ActivityEntity) activityService.getActivity(processId, activityId, "assignments");
		String userName = activity.getResourceId();
		if (StringUtils.isEmpty(userName)) {
			// A null assignment set is treated as empty, which gives an empty string.
			Set<ActivityAssignment> assignments = Optional.ofNullable(activity.getAssignments()).orElseGet(HashSet::new);
			for (ActivityAssignment assignment : assignments) {
				users.add(userService.getUser(assignment.getUserName()));
			}
		} else {
			users.add(userService.getUser(userName));
		}
		for (User user : users) {
			if (StringUtils.isBlank(taskUsers)) {
				taskUsers = StringUtils.join(taskUsers, user.getFullName());
			} else {
				taskUsers = StringUtils.join(taskUsers, ", ", user.getFullName());
			}
		}
		return taskUsers;
	}

	/**
	 * Tries a language-specific file first, e.g. "mail/task.html" with "de" becomes
	 * "mail/task_de.html", and falls back to the given path when that file does not exist. The
	 * file is read as UTF-8, and every line, including the last, ends in "\n".
	 */
	private String getEmailContentFromFile(String emailTemplate, String language) throws IOException {
		String localEmailTemplate = FilenameUtils.removeExtension(emailTemplate) +
				("_" + language)  +
				"." + FilenameUtils.getExtension(emailTemplate);
		StringBuilder emailContent = new StringBuilder();
		try (FileInputStream fileInputStream = new FileInputStream(new File(localEmailTemplate).exists() ? localEmailTemplate : emailTemplate);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_8));) {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				emailContent.append(line).append("\n");
			}
			return emailContent.toString();
		}
	}

	/**
	 * A null body is only logged. Every exception during sending is logged and swallowed, so a
	 * failure for one recipient does not stop mails to the others.
	 */
	private void sendEmail(String recipient, String emailSubject, String emailContent) {
		if (emailContent == null) {
			log.warn("Brak tresci maila dla uzytkownika: {}", recipient);
			return;
		}
		try {
			// The default mail configuration is fetched for each mail and supplies the sender
			// account shown in the log.
			EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
			log.info("Wysylanie maila z adresu {} do uzytkownika: {}", emailConfiguration.getMailUser(), recipient);
			EmailMessage emailMessage = EmailMessage
					.builder()
					.recipient(recipient)
					.subject(emailSubject)
					.content(emailContent)
					.isHtml(true)
					.emailInfo(EmailInfo
							.builder()
							.scheduledTaskName("sendNewTaskEmail").build())
					.build();

			emailService.send(emailMessage, emailConfiguration);
			log.info("Wyslanie maila z adresu {} do uzytkownika: {} powiodlo sie", emailConfiguration.getMailUser(), recipient);
		} catch (Exception e) {
			log.error("Exception in SendEmailTask: {}", e.getMessage(), e);
		}
	}

	/**
	 * Binds the named parameters, registers one typed scalar for each alias in map order, runs the
	 * query inside a transaction, and commits after the rows are listed. Each returned array
	 * follows the order of the scalars.
	 */
	private List<Object[]> createHibernateQuery(String query, Map<String, Type> queryIds, Map<String, Object> whereCondition) {
		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();
		SQLQuery sqlQuery = session.createSQLQuery(query);
		for (Map.Entry<String, Object> condition : whereCondition.entrySet()) {
			sqlQuery.setParameter(condition.getKey(), condition.getValue());
		}
		Set<String> setQueryIds = queryIds.keySet();
		for (String sQueryIdsKey : setQueryIds) {
			sqlQuery.addScalar(sQueryIdsKey, queryIds.get(sQueryIdsKey));
		}
		List<Object[]> result = sqlQuery.list();
		transaction.commit();
		return result;
	}

	/**
	 * Returns how many days the deadline has passed, with two decimals, or an empty string when it
	 * is still in the future or exactly now. For example, 36 hours late is 129,600,000 ms, which
	 * is 1.5 days and prints as "1.50". The decimal separator follows the default locale.
	 */
	private String getDeadline(long deadlineTime){
		long currentTime = System.currentTimeMillis();
		long delay = currentTime-deadlineTime;
		if (delay <= 0)
			return "";

		float delayInDays = (delay/1000f)/3600f/24f;

		return String.format("%.2f", delayInDays);
	}
}
