/*
 * Registers a form validator that runs a database query and checks that every value of a
 * table-column variable appears among the values the query returned for one result field.
 * definition declares the parameters, and validate receives them through the matching @Param
 * names. validate fetches rows through DBSynchronizingService and converts them with DataConverter
 * into a multimap. It takes the values listed under resultName and hands them to checkColumn,
 * which tests each column value with isValueIn. When the check fails, the alert is added either as
 * a confirmation or as a plain error, depending on confirmation.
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
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Validator
public class DBValuesInColumnValidator {

	public static Logger log = Logger.getLogger(DBValuesInColumnValidator.class);
	
	@Autowired
	DBSynchronizingService dbeService;
	
	@Define
	public void definition(ValidatorDefinitionBuilder builder) {
		// Each parameter id here must match a @Param name in validate; tableName and queryParams
		// are optional, so validate may receive them as null.
		builder.id("db-values-in-column-validator")
			.name("Walidator kolumn tabeli dynamicznej")
			.description("Walidator sprawdza, czy w kolumnie tabeli dynamicznej zawierają się wartości "
					+ "pobrane z zapytania do bazy danych.")
			.icon(SilkIconPack.APPLICATION)
			.category(Categories.DATABASE)
			.parameter()
				.id("dbName")
				.name("Baza danych")
				.type(Types.STRING)
				.create()
			.parameter()
				.id("tableName")
				.name("Tabela z zapytaniem")
				.type(Types.STRING)
				.optional()
				.create()
			.parameter()
				.id("queryId")
				.name("Id zapytania")
				.type(Types.STRING)
				.create()
			.parameter()
				.id("queryParams")
				.name("Parametry zapytania")
				.description("application.database.get_querydata.query_params.desc")
				.type(Types.STRING_ARRAY)
				.optional()
				.create()
			.parameter()
				.id("column")
				.name("Kolumna do walidacji")
				.type(Types.VARIABLE)
				.create()
			.parameter()
				.id("resultName")
				.name("ID wyniku zapytania")
				.description("Identyfikator wzróconego wyniku z bazy danych, np. dla 'SELECT dane FROM tabela WHERE ....' identyfikatorem będą 'dane'.")
				.type(Types.STRING)
				.create()
			.parameter()
				.id("confirmation")
				.name("validator.exist-in-db.confirmation.name")
				.type(Types.BOOLEAN)
				.create()
			.parameter()
				.id("alert")
				.name("validator.exist-in-db.alert.name")
				.description("validator.exist-in-db.alert.desc")
				.type(Types.STRING)
				.create();
	}
	
	public void validate(@Param("dbName") String dbName, 
						 @Param("tableName") String tableName, 
						 @Param("queryId") String queryId,
						 @Param("queryParams") String[] queryParams, 
						 @Param("column") Variable column,
						 @Param("resultName") String resultName,
						 @Param("confirmation") Boolean confirmation, 
						 @Param("alert") String alert, 
						 ValidationErrors errors, 
						 Translator translator, 
						 ActivityContextMap contextmap) {
		
		// Each map in data is read as one returned record, and the keys of that map are what
		// resultName is matched against after conversion.
		List<Map<String, Object>> data = dbeService.getRecordsReturnedByQueryNEW(dbName, queryId, tableName, queryParams);
		ListMultimap<String, Object> result = DataConverter.convertMapListToMultimap(data);
		// ListMultimap.get never returns null: a resultName absent from the results gives an empty
		// list, so any non-empty column then fails.
		List<Object> resultList = result.get(resultName);
		
		boolean validColumn = checkColumn(column, resultList);
		if (!validColumn) {
			// When confirmation is true, the alert is added as a confirmation titled with the
			// translated validator.title_default message; otherwise it is added as a plain error.
			if (confirmation) {
				errors.addConfirmation(alert, translator.getMessage("validator.title_default"));
			} else {
				errors.add(alert);
			}
		}
	}
	
	// Every value in the column has to be among the query results
	private boolean checkColumn(Variable column, List<Object> resultList) {
		
		// column must hold an Object[]; an empty array skips the loop, so a column with no rows
		// always passes.
		Object[] columnValues = (Object[]) column.getValue();
		for (Object value : columnValues) {
			if (!isValueIn(value, resultList)) {
				return false;
			}
		}
		
		return true;
	}
	
	private boolean isValueIn(Object value, List<Object> resultList) {
		for (Object result : resultList) {
			// Both value and result must be Strings, compared with case-sensitive equals. Example:
			// column ["A","B"] with results ["A","C"] finds "A" but not "B", so checkColumn
			// returns false at "B".
			if (((String) value).equals((String) result)) {
				return true;
			}
		}
		
		return false;
	}
}
