/*
 * Provides scheduled-task methods that accept workflow activities through one ActivityAcceptor
 * held by each instance. Every entry point first passes its string parameters through readParam,
 * so trimmed empty or "null" text becomes null. It then turns the variables text into a map with
 * convertStrToMap and, where dates are given, parses them with readDate before delegating to the
 * acceptor. acceptActivitiesFromFile sends spreadsheet rows one at a time into acceptActivity, and
 * acceptActivitiesByNames resolves names to ids and calls acceptActivities.
 * acceptActivitiesWithoutActions runs acceptActivities with the accept-without-actions flag set on
 * the shared acceptor, so the flag affects any call made on the same instance while it is set.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ActivityAcceptor;
import com.talrarex.CUF.util.extension.ActivityManager;
import com.talrarex.CUF.util.extension.ExcelReader;
import com.talrarex.CUF.util.extension.ProcessManager;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Klasa pomocnicza umożliwiająca akceptowanie zadań
 * z poziomu zadań zaplanowanych
 */
@Deprecated(since = "4.2", forRemoval = true)
public class AcceptActivity {
    /**
     * Instance logger, used by readDate for format errors and by acceptActivityByName for its
     * success message.
     */
    private Logger log = Logger.getLogger(AcceptActivity.class);
	
	/**
	 * Shared by every task method of this instance; it is the only state the class keeps.
	 */
	private ActivityAcceptor acceptor;
	
	public AcceptActivity()
	{
		acceptor = new ActivityAcceptor();
	}
	
	/**
	 * Parses "name=value" pairs separated by ";" into a map of String values, where "\;" stands
	 * for a literal semicolon inside a value. Example: "  x=1;msg=a\;b  " is trimmed, splits into
	 * "x=1" and "msg=a;b", and gives {x=1, msg=a;b}. Input that Tools.isNullOrEmpty flags returns
	 * an empty map.
	 */
	public Map<String,Object> convertStrToMap(String str)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		
		if(Tools.isNullOrEmpty(str)) return map;
		
		str = str.trim();

		final String markerTmp = "<valdaDorMarkerTmp>";
		final String marker = "<valdaDorMarker>";
		
		// Escaped semicolons must be hidden before plain ones become separators, and then restored
		// before the split. Reordering these three steps would split values at "\;". The backslash
		// itself is dropped.
		str = str.replaceAll("\\\\;", markerTmp);
		str = str.replaceAll(";",marker);
		str = str.replaceAll(markerTmp,";");
		
		// The marker contains no regex metacharacters, so split treats it literally.
		String[] fields = str.split(marker);
		
		for(String field : fields)
		{
			if(!field.isEmpty())
			{
				// Only fields that split into exactly two parts are kept, so "a=b=c" and "a=" are
				// skipped silently; a repeated name keeps its last value.
				String[] f = field.split("=");
				if(f.length == 2)
				{
					map.put(f[0], f[1]);
				}
			}	
		}

		return map;
	}
	
	/**
	 * Accepts one activity identified by id. All six parameters pass through readParam, so empty
	 * or "null" values reach the acceptor as null, and the context map is empty when no variables
	 * are given.
	 */
	@AdvancedTask(	 
			name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false, 
			translator = AdvancedTask.Translator.I18N)
	@Deprecated(since = "4.2", forRemoval = true)
	public void acceptActivity(
			@TaskParam(
				// activityId
				name = "advancedTask.paramName.activityId", 
				description = "advancedTask.paramDesc.activityId"
				) String activityId,
			@TaskParam(
				// processId
				name = "advancedTask.paramName.processId", 
				description = "advancedTask.paramDesc.processId"
				) String processId,
			@TaskParam(
				// actionName
				name = "advancedTask.paramName.actionName", 
				description = "advancedTask.paramDesc.actionName"
				) String actionName,
			@TaskParam(
				// login
				name = "advancedTask.paramName.login", 
				description = "advancedTask.paramDesc.login"
				) String userName,
			@TaskParam(
				// password
				name = "advancedTask.paramName.password", 
				description = "advancedTask.paramDesc.password"
				) String password,
			@TaskParam(
				// variables
				name = "advancedTask.paramName.variables", 
				description = "advancedTask.paramDesc.variables"
				) String variables
				
	) throws Throwable
	{
		activityId = readParam(activityId);
		processId = readParam(processId);
		actionName = readParam(actionName);
		userName = readParam(userName);
		password = readParam(password);
		variables = readParam(variables);
			
		Map<String,Object> contextMap = convertStrToMap(variables);
		
		acceptor.acceptActivity(activityId, 
				processId, 
				actionName, 
				userName, 
				password, 
				contextMap);
	}
	
	/**
	 * Trims the value and maps text that Tools.isNullOrEmpty reports, or the literal "null" (so "
	 * null " too), to null; any other text is returned trimmed.
	 */
	private String readParam(String param)
	{
		if(param == null) return null;
		param = param.trim();
		if(Tools.isNullOrEmpty(param) || param.equals("null")) param = null;
		return param;
	}
	
	/**
	 * Parses text in the pattern yyyy/MM/dd HH:mm with a new SimpleDateFormat on each call; empty
	 * input gives null. A value that does not parse is logged and its ParseException is rethrown,
	 * which stops the task before the acceptor is called.
	 */
	private Date readDate(String sDate) throws ParseException
	{
		Date date = null;
		
		if(!Tools.isNullOrEmpty(sDate))
		{
			try {
				date = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(sDate);
			} catch (ParseException e) {
				log.error("Data ma nieodpowiedni format");
				throw e;
			}
		}
		
		return date;
	}
	
	/**
	 * Accepts activities chosen by process name, activity name and resource type and value,
	 * optionally limited by a start date range. Both dates are parsed before the acceptor is
	 * called, so a badly formatted date ends the task with nothing accepted. xpdlVersion is an int
	 * and is passed on without readParam.
	 */
	@AdvancedTask(	 
			name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false, 
			translator = AdvancedTask.Translator.I18N)
	@Deprecated(since = "4.2", forRemoval = true)
	public void acceptActivityByName(
			@TaskParam(
				// processName
				name = "advancedTask.paramName.processName", 
				description = "advancedTask.paramDesc.processName"
				) String processName,
			@TaskParam(
				// taskName
				name = "advancedTask.paramName.taskName", 
				description = "advancedTask.paramDesc.taskName"
				) String activityName,
			@TaskParam(
				// actionName
				name = "advancedTask.paramName.actionName", 
				description = "advancedTask.paramDesc.actionName"
				) String actionName,
			@TaskParam(
				// varType
				name = "advancedTask.paramName.varType", 
				description = "advancedTask.paramDesc.varType"
				) String resourceType,
			@TaskParam(
				// dependentValue
				name = "advancedTask.paramName.dependentValue", 
				description = "advancedTask.paramDesc.dependentValue"
				) String resourceName,
			@TaskParam(
				// login
				name = "advancedTask.paramName.login", 
				description = "advancedTask.paramDesc.login"
				) String userName,
			@TaskParam(
				// password
				name = "advancedTask.paramName.password", 
				description = "advancedTask.paramDesc.password"
				) String password,
			@TaskParam(
				// variables
				name = "advancedTask.paramName.variables", 
				description = "advancedTask.paramDesc.variables"
				) String variables,
			@TaskParam(
				// startDate
				name = "advancedTask.paramName.startDate", 
				description = "advancedTask.paramDesc.startDate"
				) String sStartDateFrom,
			@TaskParam(
				// endDate
				name = "advancedTask.paramName.endDate", 
				description = "advancedTask.paramDesc.endDate"
				) String sStartDateTo,
			@TaskParam(
				// packageVersion
				name = "advancedTask.paramName.packageVersion", 
				description = "advancedTask.paramDesc.packageVersion"
				) int xpdlVersion
	) throws Throwable
	{
		processName = readParam(processName);
		activityName = readParam(activityName);
		actionName = readParam(actionName);
		resourceType = readParam(resourceType);
		resourceName = readParam(resourceName);
		userName = readParam(userName);
		password = readParam(password);
		variables = readParam(variables);
		sStartDateFrom = readParam(sStartDateFrom);
		sStartDateTo = readParam(sStartDateTo);
		
		Date startDateFrom = readDate(sStartDateFrom);
		Date startDateTo = readDate(sStartDateTo);
			
		Map<String,Object> contextMap = convertStrToMap(variables);
		
		acceptor.acceptActivityByName(processName, 
				activityName, 
				actionName, 
				resourceType, 
				resourceName, 
				userName, 
				password, 
				contextMap,
				startDateFrom,
				startDateTo,
				xpdlVersion);
		
		// Logged only when the acceptor returns without throwing.
		log.info("zadanie zakończone pomyślnie");
	}
	
	/**
	 * Id-based counterpart of acceptActivityByName, taking process and activity definition ids. It
	 * normalises parameters the same way and is the common target of
	 * acceptActivitiesWithoutActions and acceptActivitiesByNames.
	 */
	@AdvancedTask(	 
			name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false, 
			translator = AdvancedTask.Translator.I18N)
	@Deprecated(since = "4.2", forRemoval = true)
	public void acceptActivities(
			@TaskParam(
				// processDefId
				name = "advancedTask.paramName.processDefId", 
				description = "advancedTask.paramDesc.processDefId"
				) String processDefId,
			@TaskParam(
				// activityDefId
				name = "advancedTask.paramName.activityDefId", 
				description = "advancedTask.paramDesc.activityDefId"
				) String activityDefId,
			@TaskParam(
				// actionName
				name = "advancedTask.paramName.actionName", 
				description = "advancedTask.paramDesc.actionName"
				) String actionName,
			@TaskParam(
				// varType
				name = "advancedTask.paramName.varType", 
				description = "advancedTask.paramDesc.varType"
				) String resourceType,
			@TaskParam(
				// dependentValue
				name = "advancedTask.paramName.dependentValue", 
				description = "advancedTask.paramDesc.dependentValue"
				) String resourceName,
			@TaskParam(
				// login
				name = "advancedTask.paramName.login", 
				description = "advancedTask.paramDesc.login"
				) String userName,
			@TaskParam(
				// password
				name = "advancedTask.paramName.password", 
				description = "advancedTask.paramDesc.password"
				) String password,
			@TaskParam(
				// variables
				name = "advancedTask.paramName.variables", 
				description = "advancedTask.paramDesc.variables"
				) String variables,
			@TaskParam(
				// startDateFrom
				name = "advancedTask.paramName.startDate", 
				description = "advancedTask.paramDesc.startDate"
				) String sStartDateFrom,
			@TaskParam(
				// startDateTo
				name = "advancedTask.paramName.endDate", 
				description = "advancedTask.paramDesc.endDate"
				) String sStartDateTo,
			@TaskParam(
				// packageVersion
				name = "advancedTask.paramName.packageVersion", 
				description = "advancedTask.paramDesc.packageVersion"
				) int xpdlVersion
	) throws Throwable
	{
		processDefId = readParam(processDefId);
		activityDefId = readParam(activityDefId);
		actionName = readParam(actionName);
		resourceType = readParam(resourceType);
		resourceName = readParam(resourceName);
		userName = readParam(userName);
		password = readParam(password);	
		variables = readParam(variables);
		sStartDateFrom = readParam(sStartDateFrom);
		sStartDateTo = readParam(sStartDateTo);
		
		Date startDateFrom = readDate(sStartDateFrom);
		Date startDateTo = readDate(sStartDateTo);
			
		Map<String,Object> contextMap = convertStrToMap(variables);
		
		acceptor.acceptActivities(processDefId, 
				activityDefId,
				actionName,
				resourceType,
				resourceName,
				userName, 
				password, 
				contextMap,
				startDateFrom,
				startDateTo,
				xpdlVersion);
	}
	
	/**
	 * Runs acceptActivities with the acceptor's accept-without-actions flag set for the length of
	 * that one call.
	 */
	@AdvancedTask(	 
			name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false, 
			translator = AdvancedTask.Translator.I18N)
	@Deprecated(since = "4.2", forRemoval = true)
	public void acceptActivitiesWithoutActions(
			@TaskParam(
				// processDefId
				name = "advancedTask.paramName.processDefId", 
				description = "advancedTask.paramDesc.processDefId"
				) String processDefId,
			@TaskParam(
				// activityDefId
				name = "advancedTask.paramName.activityDefId", 
				description = "advancedTask.paramDesc.activityDefId"
				) String activityDefId,
			@TaskParam(
				// actionName
				name = "advancedTask.paramName.actionName", 
				description = "advancedTask.paramDesc.actionName"
				) String actionName,
			@TaskParam(
				// varType
				name = "advancedTask.paramName.varType", 
				description = "advancedTask.paramDesc.varType"
				) String resourceType,
			@TaskParam(
				// dependentValue
				name = "advancedTask.paramName.dependentValue", 
				description = "advancedTask.paramDesc.dependentValue"
				) String resourceName,
			@TaskParam(
				// login
				name = "advancedTask.paramName.login", 
				description = "advancedTask.paramDesc.login"
				) String userName,
			@TaskParam(
				// password
				name = "advancedTask.paramName.password", 
				description = "advancedTask.paramDesc.password"
				) String password,
			@TaskParam(
				// variables
				name = "advancedTask.paramName.variables", 
				description = "advancedTask.paramDesc.variables"
				) String variables,
			@TaskParam(
				// startDateFrom
				name = "advancedTask.paramName.startDate", 
				description = "advancedTask.paramDesc.startDate"
				) String sStartDateFrom,
			@TaskParam(
				// startDateTo
				name = "advancedTask.paramName.endDate", 
				description = "advancedTask.paramDesc.endDate"
				) String sStartDateTo,
			@TaskParam(
				// packageVersion
				name = "advancedTask.paramName.packageVersion", 
				description = "advancedTask.paramDesc.packageVersion"
				) int xpdlVersion
	) throws Throwable
	{
		// The flag is switched on only for the delegated call and switched off when it ends.
		acceptor.setAcceptWithoutActions(true);
		// finally clears the flag even when acceptActivities throws, so later tasks that use this
		// instance's shared acceptor do not inherit it.
		try {
			acceptActivities(processDefId, activityDefId, actionName, 
					resourceType, resourceName, userName, password, variables,
					sStartDateFrom, sStartDateTo, xpdlVersion);
		} finally {
			acceptor.setAcceptWithoutActions(false);
		}
	}
	
	/**
	 * Accepts the activities listed in a spreadsheet file with one acceptActivity call per row;
	 * processId and password are always null.
	 */
	@AdvancedTask(	 
			name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false, 
			translator = AdvancedTask.Translator.I18N)
	@Deprecated(since = "4.2", forRemoval = true)
	public void acceptActivitiesFromFile(
			@TaskParam(
				// ścieżka do pliku
				name = "advancedTask.paramName.filePath", 
				description = "advancedTask.paramDesc.filePath"
				) String path
	) throws Throwable
	{
		// A null path, or one that Tools.isNullOrEmpty rejects after trimming, raises
		// IllegalArgumentException before any file is opened; a path to a missing file makes
		// FileInputStream throw.
		path = path == null ? null : path.trim();
		
		if(Tools.isNullOrEmpty(path))
		{
			throw new IllegalArgumentException("Nie podano ścieżki do pliku");
		}
			
		ExcelReader er = new ExcelReader();
		
		File f = new File(path);
		FileInputStream fis = new FileInputStream(f);
		
		// Column names given to ExcelReader. Each row map is read back by these same names, so
		// renaming or reordering them changes which value goes to which parameter.
		String[] cols = new String[4];
		cols[0] = "activityId";
		cols[1] = "actionName";
		cols[2] = "userName";
		cols[3] = "variables";
		
		List<Map<String,Object>> data;
		// The stream is closed as soon as the sheet has been read, even if reading fails, and
		// before any row is accepted.
		try {
			data = er.readExcel(fis, Arrays.asList(cols));
		} finally {
			fis.close();
		}
		
		for(Map<String,Object> map : data)
		{
			// Values are cast to String, so a row holding another type throws ClassCastException.
			// Rows run in order, and any failure stops the remaining rows after the earlier rows
			// have already gone to the acceptor.
			String activityId = (String)map.get(cols[0]);
			String actionName = (String)map.get(cols[1]);
			String userName = (String)map.get(cols[2]);
			String variables = (String)map.get(cols[3]);
			
			acceptActivity(activityId,null,actionName,userName,null,variables);
		}
		
	}
	
	/**
	 * Resolves a process definition name and an activity definition name to ids, then delegates to
	 * acceptActivities with the other parameters unchanged.
	 */
	@AdvancedTask(	 
			name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false, 
			translator = AdvancedTask.Translator.I18N)
	@Deprecated(since = "4.2", forRemoval = true)
	public void acceptActivitiesByNames(
		@TaskParam(
			// processDefName
			name = "advancedTask.paramName.processDefName", 
			description = "advancedTask.paramDesc.processDefName"
			) String processDefName,
		@TaskParam(
			// activityDefName
			name = "advancedTask.paramName.activityDefName", 
			description = "advancedTask.paramDesc.activityDefName"
			) String activityDefName,
		@TaskParam(
			// actionName
			name = "advancedTask.paramName.actionName", 
			description = "advancedTask.paramDesc.actionName"
			) String actionName,
		@TaskParam(
			// varType
			name = "advancedTask.paramName.varType", 
			description = "advancedTask.paramDesc.varType"
			) String resourceType,
		@TaskParam(
			// dependentValue
			name = "advancedTask.paramName.dependentValue", 
			description = "advancedTask.paramDesc.dependentValue"
			) String resourceName,
		@TaskParam(
			// login
			name = "advancedTask.paramName.login", 
			description = "advancedTask.paramDesc.login"
			) String userName,
		@TaskParam(
			// password
			name = "advancedTask.paramName.password", 
			description = "advancedTask.paramDesc.password"
			) String password,
		@TaskParam(
			// variables
			name = "advancedTask.paramName.variables", 
			description = "advancedTask.paramDesc.variables"
			) String variables,
		@TaskParam(
			// startDate
			name = "advancedTask.paramName.startDate", 
			description = "advancedTask.paramDesc.startDate"
			) String sStartDateFrom,
		@TaskParam(
			// endDate
			name = "advancedTask.paramName.endDate", 
			description = "advancedTask.paramDesc.endDate"
			) String sStartDateTo,
		@TaskParam(
			// packageVersion
			name = "advancedTask.paramName.packageVersion", 
			description = "advancedTask.paramDesc.packageVersion"
			) int xpdlVersion
) throws Throwable
{
	ProcessManager pm = new ProcessManager();
	ActivityManager am = new ActivityManager();
	
	// These names do not pass through readParam, so the lookups receive them exactly as given,
	// untrimmed.
	String processDefId = pm.getProcessDefIdByProcessName(processDefName);
	
	// A name that matches no definition stops the task with IllegalArgumentException before
	// anything is accepted.
	if(processDefId == null)
	{
		throw new IllegalArgumentException("Nie znaleziono procesu o podanej nazwie");
	}
	
	String activityDefId = am.getActivityDefIdByName(processDefId, activityDefName);
	
	if(activityDefId == null)
	{
		throw new IllegalArgumentException("Nie znaleziono zadania o podanej nazwie");
	}
	
	acceptActivities(processDefId, activityDefId, actionName, resourceType, resourceName, 
			userName, password, variables, sStartDateFrom, sStartDateTo, xpdlVersion);
}
	
}
