/*
 * Serves the scheduled-task form. GET lists candidate task methods as JSON, and POST turns the
 * submitted fields into a new scheduled task. GET either loads the class named in the classname
 * parameter and reflects on its declared methods, or falls back to the methods found by
 * ScheduledTasksFinder. It then filters them through isMethodValid and describes each one with
 * ScheduledTasksUtils.getMethodInfo. POST parses the first run time, converts the period to
 * milliseconds, resolves or creates a category, and deserializes the parameter list from JSON. It
 * links each parameter back to the task and hands the task to ScheduledTaskService. Both handlers
 * write their JSON answer directly to the response writer.
 */
package com.talrarex.servlet.scheduledTasks;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.ScheduledTaskService;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;
import com.talrarex.util.scheduledTasks.annotation.ScheduledTasksFinder;
import com.valdador.pwfl.util.constants.DateConstants;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NewScheduledTaskServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(NewScheduledTaskServlet.class);
	
	private static final long serialVersionUID = 7585307126351316890L;
	
	public NewScheduledTaskServlet() {
		super();
	}

	@SuppressWarnings("unchecked")
	@Override
	/**
	 * Pobieramy metody wskazanej klasy lub, gdy jej nie podano, metody z adnotacja @ScheduledTask
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// This parameter is optional. A blank value switches to the annotation-based search
		// instead of reflecting on a named class.
		String classname = req.getParameter("classname");
		try {
			Method methods[] = null;
			if (StringUtils.isNotBlank(classname)) {
				PlusClassLoader loader = new PlusClassLoader();
				// An unknown class name raises ClassNotFoundException, which is answered with 400
				// below instead of 500.
				Class clazz = loader.forName(classname);
				// getDeclaredMethods returns methods of every visibility declared on the class
				// itself, but not inherited ones. Non-public methods are dropped by isMethodValid.
				methods = clazz.getDeclaredMethods();
			} else {
				methods = ScheduledTasksFinder.findAll().toArray(new Method[0]);
			}
			List<Map<String, Object>> methodsInfo = new ArrayList<Map<String, Object>>();
			for (Method method : methods) {
				if (isMethodValid(method)) {
					Map<String, Object> methodInfo = ScheduledTasksUtils.getMethodInfo(method);
					methodsInfo.add(methodInfo);
				}
			}
			// The response has two keys: methods, the list of descriptions, and results, its
			// length. For example, three accepted methods give results 3.
			Map<String, Object> result = new HashMap<String, Object>(2);
			result.put("methods", methodsInfo);
			result.put("results", methodsInfo.size());
			Gson gson = GsonFactory.getGson();
			resp.getWriter().write(gson.toJson(result));
		} catch (ClassNotFoundException e) {
			log.debug("Nie znaleziono szukanej klasy");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			// Any other failure, such as an error inside getMethodInfo, is logged and answered
			// with 500.
			log.error(e.getLocalizedMessage(), e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
	}
	
	/**
	 * Dodatkowa weryfikacja metody. Zwraca false, gdy:
	 * a) nazwa metody odpowiada publicznej metodzie klasy AbstractAdvancedTask;
	 * b) metoda nie zostala zadeklarowana jako publiczna
	 */
	private boolean isMethodValid(Method method) {
		/*
		 	1. Pobieramy publiczne metody klasy AbstractAdvancedTask.
		 	2. Dla kazdej metody sprawdzamy, czy nie ma takiej samej nazwy.
		 	3. Weryfikujemy czy metoda zostala zadeklarowana jako publiczna.
		 */
		Method[] taskMethods = AbstractAdvancedTask.class.getMethods();
		// getMethods on AbstractAdvancedTask also includes inherited public methods, such as those
		// from Object, so names like toString or equals are rejected as well. A name match
		// excludes a method whatever its parameter list.
		for (Method taskMethod : taskMethods) {
			if (method.getName().equals(taskMethod.getName())) return false;
			// The visibility check sits inside the loop, so a non-public method is rejected on the
			// first pass.
			if (!Modifier.isPublic(method.getModifiers())) return false;
		}
		// Reached only when no name matched and the method is public.
		return true;
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.debug("Dodawanie nowego zadania zaplanowanego...");
		String name = req.getParameter("name");
		String description = req.getParameter("description");
		String method = req.getParameter("method");
		String classname = req.getParameter("classname");
		String categoryName = req.getParameter("categoryName");
		String categoryId = req.getParameter("categoryId");
		String params = req.getParameter("params");
		String firstRun = req.getParameter("firstRun");
		String periodValue = req.getParameter("periodValue");
		String periodUnit = req.getParameter("periodUnit");
		String active = req.getParameter("active");
		// The form field for history is read under the lower-case name savehistory.
		String saveHistory = req.getParameter("savehistory");
		
		Gson gson = GsonFactory.getGson();
		Map<String, Object> result = new HashMap<String, Object>(2);
		
		// Any failure in parsing, lookup or saving is caught below and reported as success false,
		// not as an HTTP error status.
		try {
			// firstRun must match DateConstants.DATE_TIME_FORMAT. A value that does not parse
			// throws and ends in the failure branch.
			SimpleDateFormat sdf = new SimpleDateFormat(DateConstants.DATE_TIME_FORMAT);
			Date firstRunDate =  sdf.parse(firstRun);
			// An unrecognised periodUnit leaves the period at 0.
			long period = 0;
			if (periodUnit.equals("minute")) {
				period = TimeUnit.MINUTES.toMillis(Long.valueOf(periodValue));
			} else if (periodUnit.equals("hour")) {
				period = TimeUnit.HOURS.toMillis(Long.valueOf(periodValue));
			} else if (periodUnit.equals("day")) {
				period = TimeUnit.DAYS.toMillis(Long.valueOf(periodValue));
			} else if (periodUnit.equals("month")) {
				// A month is counted as 30 days. For example, periodValue 2 gives 2 * 86,400,000 *
				// 30 = 5,184,000,000 ms.
				period = TimeUnit.DAYS.toMillis(Long.valueOf(periodValue)) * 30l;
			}
			
			ScheduledTaskCategory taskCategory = null;
			// An id takes precedence over a name. A name with no matching category creates and
			// saves a new one, so a later submission with the same name reuses it. With neither
			// field, the task gets no category.
			if (StringUtils.isNotBlank(categoryId)) taskCategory = ScheduledTaskCategoryDAO.get(Long.valueOf(categoryId));
			else if (StringUtils.isNotBlank(categoryName)) {
				taskCategory = ScheduledTaskCategoryDAO.getByName(categoryName);
				if (taskCategory == null) {
					taskCategory = new ScheduledTaskCategory(categoryName);
					ScheduledTaskCategoryDAO.save(taskCategory);
				}
			}
			
			// The TypeToken keeps the generic element type that erasure would lose, so Gson builds
			// ScheduledTasksParametersTable objects instead of generic maps.
			Type parametersType = new TypeToken<ArrayList<ScheduledTasksParametersTable>>() {}.getType();
			List<ScheduledTasksParametersTable> parameters = gson.fromJson(params, parametersType);
			
			Boolean isActive = false;
			// Checkbox fields arrive as on when ticked and are absent otherwise. Any other value
			// counts as false.
			if (active != null && active.equals("on")) isActive = true;
			
			Boolean logHistory = false;
			if (saveHistory != null && saveHistory.equals("on")) logHistory = true;
			
			ScheduledTasksTable task = new ScheduledTasksTable(name, description, isActive, classname, method, 
						firstRunDate, firstRunDate, null, period, logHistory, taskCategory);
			task.setScheduled_tasks_parameters(parameters);
			// The link is set from both sides, task to parameters and each parameter to its task,
			// before the task is handed over for saving.
			for (ScheduledTasksParametersTable param : parameters) {
				param.setScheduled_task(task);
			}
			ScheduledTaskService.addScheduledTask(task);
			log.debug("Zadanie zaplanowane zostało dodane.");			
			result.put("success", true);			
			// The auditSuccess attribute is set only on this success path.
			req.setAttribute("auditSuccess", true);
			resp.getWriter().write(gson.toJson(result));
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			result.put("success", false);
			resp.getWriter().write(gson.toJson(result));
		}
	}
}
