/*
 * Workflow application, also registered as a variable setter, that writes process variables and
 * optional constant columns into a database table through DBService.synchronizeData. definition
 * registers its id and parameters, and execute and set take the same arguments and both pass them
 * to run. run turns the constants into typed objects, divides the column ids between variables and
 * constants, builds the row maps and hands them with the key columns to the database service. Any
 * failure in run becomes an error message passed to a comment handler or a standard handler.
 */
package com.valdador.cuf.common.db.dual;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.DBService;
import com.valdador.cuf.common.db.application.utils.VariablesConverter;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.cuf.common.utils.handlers.ApplicationCommentHandler;
import com.valdador.cuf.common.utils.handlers.ErrorHandlersExecution;
import com.valdador.cuf.common.utils.handlers.Handler;
import com.valdador.cuf.common.utils.handlers.StandardHandler;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.invocable.CommonDefinitionBuilder;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@VariableSetter
@Application
public class SaveProcessDataInCustomTables {

	@Autowired
	DBService dbService;

	@Autowired
	private CommentService commentService;

	@Define
	public void definition(CommonDefinitionBuilder builder) {
		builder.id("custom-table-data-saver")
				.name("dual-app-set.database.save_custom.name")
				.description("dual-app-set.database.save_custom.desc")
				.category(Categories.DATABASE)
				.icon(SilkIconPack.DATABASE)
				.parameter()
				.id("database")
				.name("dual-app-set.database.save_custom.db.name")
				.description("dual-app-set.database.save_custom.db.desc")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("formTable")
				.name("dual-app-set.database.save_custom.form_table.name")
				.description("dual-app-set.database.save_custom.form_table.desc")
				.type(Types.STRING)
				.optional()
				.create()
				.parameter()
				.id("formVariables")
				.name("dual-app-set.database.save_custom.form_vars.name")
				.description("dual-app-set.database.save_custom.form_vars.desc")
				.type(Types.VARIABLE_ARRAY)
				.optional()
				.create()
				.parameter()
				.id("constants")
				.name("dual-app-set.database.save_custom.constants.name")
				.description("dual-app-set.database.save_custom.constants.desc")
				.type(Types.STRING_ARRAY)
				.optional()
				.create()
				.parameter()
				.id("constantsTypes")
				.name("dual-app-set.database.save_custom.constants_types.name")
				.description("dual-app-set.database.save_custom.constants_types.desc")
				.type(Types.STRING_ARRAY)
				.optional()
				.create()
				.parameter()
				.id("formColIds")
				.name("dual-app-set.database.save_custom.form_colids.name")
				.description("dual-app-set.database.save_custom.form_colids.desc")
				.type(Types.STRING_ARRAY)
				.optional()
				.create()
				.parameter()
				.id("keyCols")
				.name("dual-app-set.database.save_custom.key_columns.name")
				.description("dual-app-set.database.save_custom.key_columns.desc")
				.type(Types.STRING_ARRAY)
				.optional()
				.create()
				.parameter()
				.id("commentError")
				.name("dual-app-set.database.save_custom.comment_error.name")
				.description("dual-app-set.database.save_custom.comment_error.desc")
				.type(Types.BOOLEAN)
				.create()
				.parameter()
				.id("errorMsg")
				.name("dual-app-set.database.save_custom.error-msg.name")
				.description("dual-app-set.database.save_custom.error-msg.desc")
				.type(Types.STRING)
				.optional()
				.create()
				.parameter()
				.id("constantsColumnsIds")
				.name("dual-app-set.database.save_custom.form_colids.name")
				.description("dual-app-set.database.save_custom.form_colids.desc")
				.type(Types.STRING_ARRAY)
				.optional()
				.create()
				.parameter()
				.id("dbSchema")
				.name("dual-app-set.database.save_custom.db_schema.name")
				.description("dual-app-set.database.save_custom.db_schema.desc")
				.type(Types.STRING)
				.optional()
				.create();
	}

	/**
	 * Application entry point that behaves the same as set, since both only forward to run.
	 */
	public void execute(WorkflowContext context, @Param String database, @Param String formTable,
			@Param Variable[] formVariables, @Param String[] constants, @Param String[] constantsTypes,
			@Param String[] formColIds, @Param String[] keyCols, @Param Boolean commentError, @Param String errorMsg,
			@Param String[] constantsColumnsIds, @Param String dbSchema, Translator translator) throws Exception {
		run(context, database, dbSchema, formTable, formVariables, constants, constantsTypes, formColIds, keyCols,
				commentError, errorMsg, constantsColumnsIds, translator);

	}

	public void set(WorkflowContext context, @Param String database, @Param String formTable,
			@Param Variable[] formVariables, @Param String[] constants, @Param String[] constantsTypes,
			@Param String[] formColIds, @Param String[] keyCols, @Param Boolean commentError, @Param String errorMsg,
			@Param String[] constantsColumnsIds, @Param String dbSchema, Translator translator) throws Exception {
		run(context, database, dbSchema, formTable, formVariables, constants, constantsTypes, formColIds, keyCols,
				commentError, errorMsg, constantsColumnsIds, translator);
	}

	private void run(WorkflowContext context, String database, String dbSchema, String formTable,
			Variable[] formVariables, String[] constants, String[] constantsTypes, String[] formColIds,
			String[] keyCols, Boolean commentError, String errorMsg, String[] constantsColumnsIds,
			Translator translator) throws Exception {
		try {
			Object[] constantColumns;
			// Constants are used only when both the values and their types are given. Otherwise
			// there are no constant columns and constantColumns.length is 0.
			if (constants != null && constantsTypes != null) {
				constantColumns = DataConverter.stringsToObjects(constants, constantsTypes);
			} else {
				constantColumns = new Object[] {};
			}
			// When there are more column ids than variables, the last constantColumns.length ids
			// are kept for the constants. For example, with two variables, one constant and ids a,
			// b, c, the variables get a and b. Otherwise every id goes to the variables.
			String[] colIdsForVariables = formColIds.length > formVariables.length
					? Arrays.copyOfRange(formColIds, 0, formColIds.length - constantColumns.length) : formColIds;
			String[] colIdsForConstants = getConstatsColumnsIds(formColIds, formVariables, constantColumns,
					constantsColumnsIds);
			// Rows are built from the variables first, and the constants are added afterwards,
			// each using its own list of column ids.
			List<Map<String, Object>> data = VariablesConverter.convertVariablesToMapList(formVariables,
					colIdsForVariables);
			data = DataConverter.addConstantColumnsToMapList(data, constantColumns, colIdsForConstants);

			// Everything up to this call sits inside the try, so conversion errors such as a null
			// formColIds or formVariables reach the catch below along with database failures.
			dbService.synchronizeData(database, dbSchema, formTable, data, keyCols);
		} catch (Exception e) {
			// A non-empty errorMsg replaces the generated text. Otherwise the message is the
			// translated prefix, ": " and the root message from
			// ErrorHandlersExecution.rootMessage.
			String errorMessage = errorMsg != null && !errorMsg.isEmpty() ? errorMsg
					: buildErrorMessage(ErrorHandlersExecution.rootMessage(e), translator);
			Handler handler;
			// commentError chooses between ApplicationCommentHandler, backed by the
			// CommentService, and StandardHandler. Both are tied to the current process and
			// activity ids.
			if (commentError) {
				handler = new ApplicationCommentHandler(commentService, context.getProcessId(), context.getActivityId(),
						errorMessage);
			} else {
				handler = new StandardHandler(context.getProcessId(), context.getActivityId(), errorMessage);
			}
			ErrorHandlersExecution handlerExecution = new ErrorHandlersExecution(e, handler);
			handlerExecution.handle();
		}

	}

	/**
	 * A separate constantsColumnsIds list is used only when formColIds has no ids beyond the
	 * variables. Otherwise the constant ids are the last constantColumns.length entries of
	 * formColIds, the same split run uses for the variables, so ids a, b, c with one constant give
	 * c.
	 */
	private String[] getConstatsColumnsIds(String[] formColIds, Variable[] formVariables, Object[] constantColumns,
			String[] constantsColumnsIds) {
		if (formColIds.length <= formVariables.length && constantsColumnsIds != null) {
			return constantsColumnsIds;
		}
		return Arrays.copyOfRange(formColIds, formColIds.length - constantColumns.length, formColIds.length);

	}

	/**
	 * Produces the translated save_custom.error text, then ": ", then the given message.
	 */
	private String buildErrorMessage(String message, Translator translator) {
		StringBuilder sb = new StringBuilder();
		sb.append(translator.getMessage("dual-app-set.database.save_custom.error")).append(": ").append(message);
		return sb.toString();
	}

}
