/*
 * Defines a deprecated validator, pre-db-data-validator, that fails a form when a named database
 * query returns nothing. validate first converts the string parameters to typed objects with
 * DataConverter. It then runs the named query through the injected DBSynchronizingService. When
 * the result is empty, it adds the configured alert either as a confirmation or as a plain error.
 * Any exception from the query becomes a generic translated database error instead.
 */
package com.valdador.cuf.common.db.validators;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.cuf.common.utils.DataConverter;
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

	public static Logger log = Logger.getLogger(DBDataValidator.class);

	@Autowired
	DBSynchronizingService dbeService;

	@Define
	public void definition(ValidatorDefinitionBuilder builder) {
		builder.id("pre-db-data-validator").name("validator.pre-db-data-validator.name")
				.description("validator.pre-db-data-validator.desc").icon(SilkIconPack.APPLICATION)
				.category(Categories.PROTOTYPE)

				.parameter().id("dbName").name("validator.pre-db-data-validator.dbName.name").type(Types.STRING)
				.create()

				.parameter().id("queryName").name("validator.pre-db-data-validator.queryName.name")
				.type(Types.STRING).create()

				.parameter().id("queryParams").name("validator.pre-db-data-validator.queryParams.name")
				.type(Types.STRING_ARRAY).optional().create()

				.parameter().id("paramTypes").name("validator.pre-db-data-validator.paramTypes.name")
				.type(Types.STRING_ARRAY).optional().create()

				.parameter().id("confirmation").name("validator.pre-db-data-validator.confirmation.name")
				.type(Types.BOOLEAN).create()

				.parameter().id("alert").name("validator.pre-db-data-validator.alert.name")
				.description("validator.pre-db-data-validator.alert.desc").type(Types.STRING).create();

	}

	public void validate(@Param("dbName") String dbName, @Param("queryName") String queryName,
			@Param("queryParams") String[] queryParams, @Param("paramTypes") String[] paramTypes,
			@Param("confirmation") Boolean confirmation, @Param("alert") String alert, 
			ValidationErrors errors, Translator translator, ActivityContextMap contextmap) {
		
		// The conversion runs before the try block, so an exception thrown here does not become
		// the db_error message but propagates out of validate.
		Object[] params = DataConverter.convertStringsToObjects(queryParams, paramTypes);
		try {
			ListMultimap<String, Object> data = dbeService.getRecordsReturnedByQueryName(dbName, queryName, params);
			// size counts every key-value pair in the multimap, so it is zero only when the query
			// returned no values at all. Any returned data lets validation pass without adding an
			// entry to errors.
			if (data.size() == 0) {
				// When confirmation is true, the alert is added as a confirmation under the
				// translated default title. Otherwise it becomes an ordinary error.
				if (confirmation) {
					errors.addConfirmation(alert, translator.getMessage("validator.title_default"));
				} else {
					errors.add(alert);
				}
			}
		} catch (Exception e) {
			// Only the exception message is logged, at debug level. The form shows the generic
			// translated text rather than the cause.
			log.debug(e.getMessage());
			errors.add(translator.getMessage("validator.db_error"));
		}
		
	}

}
