/*
 * Checks a form against the result of a named database query and flags the form when that query
 * finds nothing. The platform reads the validator's id and parameters from `definition`. It then
 * calls `validate`, passing each configured value through the `@Param` name that matches a
 * parameter id. `validate` turns the optional string arguments into typed objects and asks the
 * injected `DBSynchronizingService` for the records. An empty result adds either a confirmation or
 * a plain error with the configured alert text. Any exception from the query step becomes a
 * translated generic database error instead of leaving the method.
 */
package com.valdador.precomponents.common.db.validators;

import com.google.common.collect.ListMultimap;
import com.valdador.precomponents.common.Categories;
import com.valdador.precomponents.common.db.DBSynchronizingService;
import com.valdador.precomponents.common.utils.DataConverter;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
@Validator
public class DBDataValidator {
	
	/**
	 * Only used to log the message of a caught query exception.
	 */
	public static Logger log = Logger.getLogger(DBDataValidator.class);
	
	/**
	 * Filled by Spring injection, so `validate` only works on an instance the container has wired.
	 */
	@Autowired
	DBSynchronizingService dbeService;
	
	@Define
	public void definition(ValidatorDefinitionBuilder builder) {
		// The parameter ids here must match the `@Param` names in `validate`. `queryParams` and
		// `paramTypes` are optional, so either may reach `validate` as null.
		builder
			.id("pre-db-data-validator")
			.name("validator.pre-db-data-validator.name")
			.description("validator.pre-db-data-validator.desc")
			.icon(SilkIconPack.APPLICATION)
			.category(Categories.PROTOTYPE)
			
			.parameter()
				.id("dbName")
				.name("validator.pre-db-data-validator.dbName.name")
				.type(Types.STRING)
			.create()
			
			.parameter()
				.id("queryName")
				.name("validator.pre-db-data-validator.queryName.name")
				.type(Types.STRING)
			.create()
			
			.parameter()
				.id("queryParams")
				.name("validator.pre-db-data-validator.queryParams.name")
				.type(Types.STRING_ARRAY)
				.optional()
			.create()
			
			.parameter()
				.id("paramTypes")
				.name("validator.pre-db-data-validator.paramTypes.name")
				.type(Types.STRING_ARRAY)
				.optional()
			.create()
			
			.parameter()
				.id("confirmation")
				.name("validator.pre-db-data-validator.confirmation.name")
				.type(Types.BOOLEAN)
			.create()
			
			.parameter()
				.id("alert")
				.name("validator.pre-db-data-validator.alert.name")
				.description("validator.pre-db-data-validator.alert.desc")
				.type(Types.STRING)
			.create();
	}
	
	public void validate(@Param("dbName") String dbName, 
						 @Param("queryName") String queryName, 
						 @Param("queryParams") String[] queryParams,
						 @Param("paramTypes") String[] paramTypes,
						 @Param("confirmation") Boolean confirmation,
						 @Param("alert") String alert, 
						 ValidationErrors errors, 
						 Translator translator,
						 ActivityContextMap contextmap) {
		// This conversion sits outside the try block, so an exception thrown here is not turned
		// into the database error message.
		Object[] params = DataConverter.convertStringsToObjects(queryParams, paramTypes);
		
		try {
			ListMultimap<String, Object> data = dbeService.getRecordsReturnedByQueryName(dbName, queryName, params);
			// `size()` of a multimap counts every key-value pair, so zero means the query produced
			// no values at all.
			if (data.size() == 0) {
				// Unboxing a null `confirmation` throws `NullPointerException` inside the try,
				// which the catch reports as the database error.
				if (confirmation) {
					// The confirmation carries the alert text plus a translated default title,
					// while the else branch adds only the alert text.
					errors.addConfirmation(alert, translator.getMessage("validator.title_default"));	
				} else {
					errors.add(alert);
				}
			}	
		} catch (Exception e) {
			// Only the message goes to the log, at debug level, and the user sees the generic
			// translated text instead of the cause.
			log.debug(e.getMessage());
			errors.add(translator.getMessage("validator.db_error"));
		}
	}
}
