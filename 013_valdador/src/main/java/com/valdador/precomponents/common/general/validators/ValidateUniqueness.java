/*
 * A form validator that reports an error, or asks for confirmation, when other processes of the
 * current process's definition already hold the same values in the chosen variables. validate
 * first fetches the finders and services lazily, then resolves the definition id and builds index
 * filters that exclude the current process. It queries for matches and keeps only those whose open
 * or closed state fits processesType. If any remain, it publishes the first match's last task name
 * and that task's assignee as context variables, then raises the alert message. Any exception is
 * logged and turned into a plain validation error.
 */
package com.valdador.precomponents.common.general.validators;

import com.valdador.precomponents.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@Deprecated
@Validator
public class ValidateUniqueness {
	
	private static Logger log = Logger.getLogger(ValidateUniqueness.class);
	/**
	 * These finders and services are filled from the factories by setFinders and setServices only
	 * while they are still null, and are then kept on this instance, so later validations reuse
	 * them.
	 */
	ProcessFinder processFinder;
	ProcessService processService;
	ActivityFinder activityFinder;
	ActivityService activityService;
	/**
	 * processesType defaults to ALL and must be ALL, OPENED or CLOSED, because isDuplicateOfType
	 * throws for anything else. The context variables executor and activityDefId are the ones
	 * filled by setContextVariablesFromDuplicate.
	 */
	@Define
	public void definition(ValidatorDefinitionBuilder builder) {
		builder
			.id("pre-processdoc-uniqueness-validator")
			.name("validator.processdoc.uniqueness.name")
			.description("validator.processdoc.uniqueness.desc")
			.category(Categories.PROTOTYPE)
			.icon(SilkIconPack.PACKAGE)
			.parameter()
				.id("variables")
				.name("validator.processdoc.uniqueness.variables_param_name")
				.description("validator.processdoc.uniqueness.variables_param_desc")
				.type(Types.VARIABLE_ARRAY)
				.create()
			.parameter()
				.id("confirmation")
				.name("validator.confirm_param.name_default")
				.description("validator.confirm_param.desc_default")
				.type(Types.BOOLEAN)
				.create()
			.parameter()
				.id("alert")
				.name("validator.alert_param.name_default")
				.description("validator.alert_param.desc_default")
				.type(Types.FUNCTION)
				.create()
			.parameter()
				.id("processesType")
				.name("validator.processdoc.uniqueness.processesType.name")
				.description("validator.processdoc.uniqueness.processesType.desc")
				.type(Types.STRING)
				.defaultValue("ALL")
				.create()
			.contextVariable()
				.id("executor")
				.name("validator.processdoc.executor.name")
				.type(Types.STRING)
				.create()
			.contextVariable()
				.id("activityDefId")
				.name("validator.processdoc.activityDefId.name")
				.type(Types.STRING)
				.create();
	}
	
	public void validate(
			@Param Variable[] variables,
			@Param Boolean confirmation,
			@Param FunctionCall alert,
			@Param String processesType,
			ValidationContext validationContext, 
			ValidationErrors errors,
			ContextVariables contextVariables,
			Translator translator)
	 {
		try {
			// setFinders and setServices must run first, because getProcessDefId and the query
			// below depend on the fields they fill.
			setFinders();
			setServices();
			String processDefId = getProcessDefId(validationContext);
			// The process id passed here becomes a NOTEQ filter, so the process being validated is
			// not returned as a match for itself.
			List<IndexFilter> filters = buildFilters(variables, validationContext.getProcessId());
			
			List<Process> duplicates = processFinder.findByIndexes(processDefId, filters);
			// A null result from the finder is treated as no duplicates. Otherwise the list is
			// filtered by state, which may leave it empty.
			duplicates = (duplicates!=null) ? getDuplicatesWithType(duplicates, processesType) : new ArrayList<Process>();
			// Context variables and the message are produced only when at least one match survives
			// the state filter, and otherwise validation adds nothing.
			if (!duplicates.isEmpty()) {
				setContextVariablesFromDuplicate(duplicates, contextVariables);
				handleResult(duplicates, confirmation, errors, alert, translator);
			}
		}
		catch (Exception e) {
			log.error(e);
			errors.add(e.getMessage());
		}
	}

	/**
	 * Only the first duplicate is used. activityDefId receives the name of its last activity, not
	 * the activity id. executor receives that activity's first assignee, or an empty string when
	 * nobody is assigned, so executor is set on every path through this method.
	 */
	private void setContextVariablesFromDuplicate(List<Process> duplicates,
			ContextVariables contextVariables) {
		log.debug("Znaleziono " + duplicates.size() + " procesów, które są duplikatami. Dalszy proces przeprowadzam na pierwszym z nich.");
		log.debug("Szukam ostatniego zadania dla procesu o Id: " + duplicates.get(0).getProcessId());
		
		Activity activity = activityFinder.findLastActivity(duplicates.get(0).getProcessId());
		log.debug("Znalazłem zadanie " + activity.getName() + " o id: " + activity.getActivityId());
		String activityName = activity.getName();
		log.debug("Wyszukuję przypisane osoby do tego zadania...");
		List<String> assignments = activityService.getAssignments(duplicates.get(0).getProcessId(), activity.getActivityId());
		if (assignments.size() > 0){
			log.debug("Osoba przypisana do zadania: " + assignments.get(0));
			contextVariables.set("executor", assignments.get(0));
		}
		else {
			log.debug("Nie znaleziono osób przypisanych do zadania.");
			contextVariables.set("executor", "");
		}
		
		contextVariables.set("activityDefId", activityName);
	}

	/**
	 * Keeps the finder's order, and with ALL every process passes the filter.
	 */
	private List<Process> getDuplicatesWithType(List<Process> duplicates, String processesType) {
		List<Process> duplicatesWithTypes = new ArrayList<>();
		for (Process duplicate : duplicates){
			if (isDuplicateOfType(duplicate, processesType))
				duplicatesWithTypes.add(duplicate);
		}
				
		return duplicatesWithTypes;
	}

	/**
	 * Openness is decided by ProcessState.isOpen on the process state. For example, an open
	 * process returns true under OPENED and false under CLOSED. Because a string switch is
	 * case-sensitive, "opened" throws, and a null processesType makes the switch throw
	 * NullPointerException, which validate also catches.
	 */
	private boolean isDuplicateOfType(Process duplicate, String processesType) throws IllegalArgumentException {
		boolean isOpen = ProcessState.isOpen(duplicate.getState());
		
		switch (processesType){
			case "ALL": return true;
			case "OPENED": return isOpen;
			case "CLOSED": return !isOpen;
			default: throw new IllegalArgumentException("Zły typ procesu. Należy wybrać z ALL/OPENED/CLOSED, a wybrano: " + processesType);
		}
	}

	/**
	 * Loads the current process with "processDefinition" named in the call, then reads the
	 * definition id from that process.
	 */
	private String getProcessDefId(ValidationContext validationContext) {
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(validationContext.getProcessId(), "processDefinition");
		return process.getProcessDefinition().getProcessDefinitionId();
	}

	/**
	 * The alert function is called to produce the message text, and its result is cast to String.
	 * If confirmation is true, the message becomes a confirmation with the translated default
	 * title, otherwise it is added as an error.
	 */
	private void handleResult(List<Process> duplicates, Boolean confirmation, ValidationErrors errors,
			FunctionCall alert, Translator translator) {
		String msg = (String)alert.call();
		log.debug(msg);
		if (confirmation)
			errors.addConfirmation(msg, translator.getMessage("validator.title_default"));
		else
			errors.add(msg);
	}
	
	/**
	 * Each chosen variable adds one filter on its id: ISNULL when its value is null, otherwise EQ.
	 */
	private List<IndexFilter> buildFilters(Variable[] variables, String processId) {
		List<IndexFilter> filters = new ArrayList<>();
		// the current process must not count as its own duplicate
		filters.add(new SimpleIndexFilter("processId", processId, FilterOperator.NOTEQ));
		String key;
		Object value;
		
		for (Variable variable : variables) {
			value = variable.getValue();
			key = variable.getId();
			
			if (value == null) {
				filters.add(new SimpleIndexFilter(key, value, FilterOperator.ISNULL));
			}
			else {
				// Dates and datetimes are compared as formatted text. The datetime pattern stops
				// at minutes, so two values that differ only in seconds produce the same filter
				// value.
				if (variable.getType().equals(Types.DATE)){
					value = ((LocalDate) value).toString("yyyy-MM-dd");
				}
				else if (variable.getType().equals(Types.DATETIME)){
					value = ((LocalDateTime) value).toString("yyyy-MM-dd HH:mm");
				}
				
				filters.add(new SimpleIndexFilter(key, value, FilterOperator.EQ));
			}
		}
		return filters;
	}
	
	/**
	 * Each factory is called only while its field is null, so once set, the finder is kept for
	 * later calls.
	 */
	private void setFinders() {
		if (processFinder == null) {
			processFinder = FinderFactory.getProcessFinder();
		}
		if (activityFinder == null) {
			activityFinder = FinderFactory.getActivityFinder();
		}	
	}
	
	/**
	 * Uses the same lazy pattern as setFinders, applied to the process and activity services.
	 */
	private void setServices() {
		if (processService == null) {
			processService = ServiceFactory.getProcessService();
		}
		if (activityService == null) {
			activityService = ServiceFactory.getActivityService();
		}
	}

}
