package com.talrarex.CUF.util.extension;

import com.talrarex.database.hibernate.DirectQuery;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.type.StandardBasicTypes;

/**
 * Small helpers shared by the extension's tasks.
 */
public class CUFTools {

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("csv", "text/csv");
		MIME_TYPES.put("xml", "application/xml");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("tif", "image/tiff");
		MIME_TYPES.put("tiff", "image/tiff");
		MIME_TYPES.put("zip", "application/zip");
	}

	/**
	 * Duration of a planned task as text, e.g. 3723004 ms gives "1h 2min 3s 4ms".
	 */
	public static String plannedTaskDuration(long millis) {
		long hours = millis / 3600000;
		long minutes = millis / 60000 % 60;
		long seconds = millis / 1000 % 60;
		return hours + "h " + minutes + "min " + seconds + "s " + millis % 1000 + "ms";
	}

	/**
	 * Windows path separators to "/", e.g. "C:\\dane\\plik.csv" gives "C:/dane/plik.csv".
	 */
	public static String convertBackslashesToSlashes(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * The definition id of the process with that name (the newest deployed), or null.
	 */
	public static String getProcDefIdForProcessName(String processName) {
		LinkedHashMap<String, org.hibernate.type.Type> scalars = new LinkedHashMap<String, org.hibernate.type.Type>();
		scalars.put("processdefinitionid", StandardBasicTypes.STRING);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", processName);
		List<Object[]> rows = new DirectQuery().createHibrenateQuery(
				"select processdefinitionid from processdefinitions where processdefinitionname = :name order by name desc", 0, 1,
				scalars, params);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/**
	 * The definition id of the activity with that name in the process definition, or null.
	 */
	public static String getActDefIdForActivityName(String procDefId, String activityName) {
		WorkflowProcess wp = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(procDefId).getWorkflowProcess(procDefId);
		if (wp == null) {
			return null;
		}
		for (Activity activity : wp.getActivities()) {
			if (activity.getName() != null && activity.getName().equals(activityName)) {
				return activity.getId();
			}
		}
		return null;
	}

	/**
	 * A search condition passed in a request with HTML entities for its special characters
	 * ("&lt;", "&gt;", "&quot;", "&#39;", "&amp;") back to SQL text.
	 */
	public static String convertCondition(String condition) {
		if (condition == null) {
			return null;
		}
		return condition.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * The value without the spaces that pad it at either end (e.g. of a char(n) column).
	 */
	public static String removeSpaces(String value) {
		return value == null ? null : value.trim();
	}

	/**
	 * The MIME type of a file extension (any case), or null when unknown.
	 */
	public static String getMIMETypeFromExt(String ext) {
		return Tools.isNullOrEmpty(ext) ? null : MIME_TYPES.get(ext.toLowerCase());
	}

	/**
	 * Every "from" in the searched value replaced by "to", e.g. "*" by "%" for SQL like; null stays null.
	 */
	public static String changeParamSearch(String value, String from, String to) {
		return value == null ? null : value.replace(from, to);
	}
}
