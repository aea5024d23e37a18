/*
 * A thin workflow application that hands all query and variable work to PredefinedQueryExecutor,
 * which runs the named query and fills the target variables. multiVals and overwrite are passed on
 * for the executor to apply. definition declares the parameters that execute receives: queryTable,
 * queryParams and multiVals are optional, and overwrite defaults to true. If the executor fails
 * and commentError is true, the exception is wrapped in an ApplicationCommentHandler and run
 * through ErrorHandlersExecution; otherwise the failure is dropped.
 */
package com.valdador.cuf.common.db.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.cuf.common.db.PredefinedQueryExecutor;
import com.valdador.cuf.common.utils.handlers.ApplicationCommentHandler;
import com.valdador.cuf.common.utils.handlers.ErrorHandlersExecution;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.variable.Variable;

import org.springframework.beans.factory.annotation.Autowired;

@Application
public class GetProcessDataFromPredefinedQuery {
	
	@Autowired
	DBSynchronizingService dbeService;
	
	/**
	 * Given to ApplicationCommentHandler when a failure is to be reported on the activity.
	 */
	@Autowired
    CommentService commentService;
	
	/**
	 * Runs the query and writes the results; this class adds only error handling around it.
	 */
	@Autowired
	PredefinedQueryExecutor executor;
	
	
	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder
			.id("processdata-from-query")
			.name("application.database.get_querydata.name")
			.description("application.database.get_querydata.desc")
			.category(Categories.DATABASE)
			.icon(SilkIconPack.DATABASE)
			.parameter()
				.id("database")
				.name("application.database.defaults.db.name")
				.description("application.database.defaults.db.desc")
				.type(Types.STRING)
			.create()
			.parameter()
				.id("queryTable")
				.name("application.database.get_querydata.query_table.name")
				.description("application.database.get_querydata.query_table.desc")
				.type(Types.STRING)
				.optional()
			.create()
			.parameter()
				.id("queryName")
				.name("application.database.get_querydata.query_name.name")
				.description("application.database.get_querydata.query_name.desc")
				.type(Types.STRING)
			.create()
			.parameter()
				.id("queryParams")
				.optional()
				.name("application.database.get_querydata.query_params.name")
				.description("application.database.get_querydata.query_params.desc")
				.type(Types.STRING_ARRAY)
			.create()
			.parameter()
				.id("targetVariables")
				.name("application.database.get_querydata.target_vars.name")
				.description("application.database.get_querydata.target_vars.desc")
				.type(Types.VARIABLE_ARRAY)
			.create()
			.parameter()
				.id("multiVals")
				.name("application.database.get_querydata.multiple_vals_handling.name")
				.description("application.database.get_querydata.multiple_vals_handling.desc")
				.type(Types.STRING)
				.optional()
			.create()
			.parameter()
				.id("commentError")
				.name("application.database.defaults.comment_error.name")
				.description("application.database.defaults.comment_error.desc")
				.type(Types.BOOLEAN)
			.create()
			.parameter()
				.id("overwrite")
				.name("application.database.get_querydata.overwrite.name")
				.description("application.database.get_querydata.overwrite.desc")
				.type(Types.BOOLEAN)
				.defaultValue(true)
			.create();
	}
	
	public void execute(
			ApplicationContext applicationContext,
			ActivityContextMap activityContext,
			@Param String database,
			@Param String queryTable,
			@Param String queryName,
			@Param String[] queryParams,
			@Param Variable[] targetVariables,
			@Param String multiVals,
			@Param Boolean commentError,
			@Param Boolean overwrite,
			Translator translator) throws Exception {
		
		try {
			// All inputs are passed through as received, including optional ones.
			executor.executeQueryAndSetVariables(activityContext, database, queryTable, queryName, queryParams, targetVariables, multiVals, overwrite);
		} catch (Exception e) {
			// When commentError is false, the exception is dropped and the activity continues as
			// if the query had succeeded.
			if(commentError) {
				// The handler receives the process and activity ids together with the exception,
				// so the comment is attached to this activity.
				ErrorHandlersExecution handlerExecution = new ErrorHandlersExecution(e,
	                    new ApplicationCommentHandler(commentService, applicationContext.getProcessId(), applicationContext.getActivityId(), e));
	            handlerExecution.handle();
			}
		}
	}
}
