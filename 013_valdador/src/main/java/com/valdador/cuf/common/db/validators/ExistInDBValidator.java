/*
 * Defines a deprecated validator, exist-in-db, that fails a form when a query over a given table
 * returns no data. Unlike pre-db-data-validator, it takes the query text and table name directly
 * and reads parameter values from workflow variables via getParams. It also passes the expected
 * columns and their types to DBSynchronizingService. An empty result adds the alert as a
 * confirmation or an error. Exceptions from the service are not caught here and propagate out of
 * validate.
 */
package com.valdador.cuf.common.db.validators;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.variable.Variable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
@Validator
public class ExistInDBValidator {

	public static Logger log = Logger.getLogger(ExistInDBValidator.class);

	/**
	 * Injected by Spring, and validate calls it without a check.
	 */
	@Autowired
	DBSynchronizingService dbeService;

	@Define
	public void definition(ValidatorDefinitionBuilder builder) {
		// queryParams is the only parameter marked optional, which is why getParams accepts a null
		// array. columns and columnsTypes are separate STRING_ARRAY parameters that go side by
		// side to the service.
		builder.id("exist-in-db").name("validator.exist-in-db.name").description("validator.exist-in-db.desc")
				.icon(SilkIconPack.APPLICATION).category(Categories.PROTOTYPE)

				.parameter().id("dbName").name("validator.exist-in-db.dbName.name").type(Types.STRING).create()

				.parameter().id("tableName").name("validator.exist-in-db.tableName.name").type(Types.STRING).create()

				.parameter().id("query").name("validator.exist-in-db.query.name").type(Types.STRING).create()

				.parameter().id("queryParams").name("validator.exist-in-db.queryParams.name")
				.type(Types.VARIABLE_ARRAY).optional().create()

				.parameter().id("columns").name("validator.exist-in-db.columns.name").type(Types.STRING_ARRAY).create()

				.parameter().id("columnsTypes").name("validator.exist-in-db.columnsTypes.name")
				.description("validator.exist-in-db.columnsTypes.desc").type(Types.STRING_ARRAY).create()

				.parameter().id("confirmation").name("validator.exist-in-db.confirmation.name").type(Types.BOOLEAN)
				.create()

				.parameter().id("alert").name("validator.exist-in-db.alert.name")
				.description("validator.exist-in-db.alert.desc").type(Types.STRING).create();

	}

	public void validate(@Param("dbName") String dbName, @Param("tableName") String tableName,
			@Param("query") String query, @Param("queryParams") Variable[] queryParams,
			@Param("columns") String[] columns, @Param("columnsTypes") String[] columnsTypes,
			@Param("confirmation") Boolean confirmation, @Param("alert") String alert, 
			ValidationErrors errors, Translator translator, ActivityContextMap contextmap) {
		
		// A missing queryParams becomes an empty array here, so the service always receives a
		// non-null params array.
		Object[] params = getParams(queryParams);
		ListMultimap<String, Object> data = dbeService.getRecordsReturnedByQuery(dbName, tableName, query, params,
				columns, columnsTypes);
		// Zero entries means nothing matched the query. With one or more entries the method
		// returns without touching errors, so the form passes this check.
		if (data.size() == 0) {
			if (confirmation) {
				errors.addConfirmation(alert, translator.getMessage("validator.title_default"));
			} else {
				errors.add(alert);
			}
		}
	}

	/**
	 * Unwraps each Variable into its raw value in order; a null array, allowed because
	 * queryParams is optional, yields no parameters.
	 */
	private Object[] getParams(Variable[] queryParams) {
		if (queryParams == null) {
			return new Object[0];
		}
		// Slot i holds the value of variable i. For example, three variables give a three-element
		// array in their configured order.
		Object[] params = new Object[queryParams.length];
		for (int i = 0; i < queryParams.length; i++) {
			params[i] = queryParams[i].getValue();
		}
		return params;
	}

}
