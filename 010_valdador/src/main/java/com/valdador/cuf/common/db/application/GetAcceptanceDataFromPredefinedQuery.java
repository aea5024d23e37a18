/*
 * Runs a named query and decides whether to set the fixed process variable "akceptacja" to true.
 * The first row's "limit" is compared with the document amount, and a limit at or above the amount
 * accepts directly. Otherwise the semicolon-separated "dodatkowa_akceptacja" list is compared with
 * the semicolon-separated previous accepters, and any common entry accepts. The variable is never
 * set to false here, so when nothing matches it keeps whatever value it already had. Errors are
 * swallowed unless commentError is true; in that case the message becomes an activity comment and
 * a RuntimeException leaves execute.
 */
package com.valdador.cuf.common.db.application;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.application.ErrorMessageToCommentHandler;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

@Application
public class GetAcceptanceDataFromPredefinedQuery {

	@Autowired
	DBSynchronizingService dbeService;
	
	/**
	 * Records an error message as a comment on the current process activity; it is used only when
	 * commentError is true.
	 */
	@Autowired
	private ErrorMessageToCommentHandler errorHandler;
	
	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder
			.id("acceptancedata-from-query")
			.name("application.database.get_acceptancedata.name")
			.description("application.database.get_acceptancedata.desc")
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
				.type(Types.VARIABLE_ARRAY)
			.create()
			.parameter()
				.id("amount")
				.name("application.database.get_acceptancedata.amountparam.name")
				.description("application.database.get_acceptancedata.amountparam.desc")
				.type(Types.VARIABLE)
			.create()
			.parameter()
				.id("accepters")
				.name("application.database.get_acceptancedata.accepterstparam.name")
				.description("application.database.get_acceptancedata.accepterstparam.desc")
				.type(Types.VARIABLE)
			.create()
			.parameter()
				.id("commentError")
				.name("application.database.defaults.comment_error.name")
				.description("application.database.defaults.comment_error.desc")
				.type(Types.BOOLEAN)
			.create();
	}

	public void execute(
			ApplicationContext applicationContext,
			ActivityContextMap activityContext,
			@Param String database,
			@Param String queryTable,
			@Param String queryName,
			@Param Variable[] queryParams,
			@Param Double amount,
			@Param String accepters,
			@Param Boolean commentError,
			Translator translator) {
		try {
			// The variable array is passed as the query parameters. An empty result skips
			// evaluation and leaves "akceptacja" untouched.
			ListMultimap<String, Object> returnedDbData = dbeService.getRecordsReturnedByQuery(database, queryTable, queryName, queryParams);
			
			if(!returnedDbData.isEmpty()) {
				evaluateReturnedRecord(activityContext, returnedDbData, accepters, amount);
			}
		} catch(Exception e) {
			if(commentError) {
				handleError(applicationContext, e.getMessage());
			}
		}
	}
	
	private void evaluateReturnedRecord(ActivityContextMap activityContext, ListMultimap<String, Object> returnedDbData, 
	        String previousAccepters, Double docAmount) {
		// Only the first row is evaluated. The limit arrives either as BigDecimal or as Double;
		// any other type fails the cast, and execute's catch handles that failure.
		Object tableLimit = returnedDbData.get("limit").get(0);
		Double limit;
		if (tableLimit instanceof BigDecimal) {
			limit = ((BigDecimal) tableLimit).doubleValue();
		} else {
			limit = (Double) tableLimit;
		}
		
		evaluateAdditionalAcceptance(returnedDbData, previousAccepters, activityContext, limit, docAmount);
	}
	
	private void evaluateAdditionalAcceptance(ListMultimap<String, Object> returnedDbData, String previousAccepters, 
	        ActivityContextMap activityContext, Double limit, Double docAmount) {
	    // This column is read before the limit comparison, so it must be present even when the
	    // limit alone decides. Without it, get(0) on the empty list throws and execute's catch
	    // handles the exception.
	    String additionalAcceptance = (String) returnedDbData.get("dodatkowa_akceptacja").get(0);
	    // With limit 5000.0, amount 4200.0 is accepted and 5000.0 is accepted as well, while
	    // 6000.0 falls through to the additional-accepter check.
	    if(limit >= docAmount) {
	        setAcceptance(activityContext, true);
	    } else if(StringUtils.hasText(additionalAcceptance)) {
	        dealWithAdditionAcceptance(previousAccepters, additionalAcceptance, activityContext);
	    }
	}
	
	private void dealWithAdditionAcceptance(String previousAccepters, String additionalAcceptance, ActivityContextMap activityContext) {
	    // With previous accepters "u1;u2" and additional "u2;u3", the shared "u2" sets acceptance.
	    // Matching is exact and case-sensitive with no trimming, so "u2" and " u2" differ.
	    String[] prevAcceptersArray = previousAccepters.split(";");
	    String[] additionalAccepters = additionalAcceptance.split(";");
	    for(String accepter : prevAcceptersArray) {
	        for(String additionalAccepter : additionalAccepters) {
	            // The loops keep running after a match, and every further match only sets true
	            // again.
	            if(accepter.equals(additionalAccepter)) {
	                setAcceptance(activityContext, true);
	            }
	        }
	    }
	}
	
	private void setAcceptance(ActivityContextMap activityContext, boolean acceptance) {
	    // The variable name is fixed here instead of coming from a parameter, so the process must
	    // define "akceptacja".
	    Variable respectiveVariable = activityContext.getVariable("akceptacja");
        respectiveVariable.setValue(acceptance);
	}
	
	private void handleError(ApplicationContext applicationContext, String errorMsg) {
		errorHandler.addComment(applicationContext.getProcessId(), applicationContext.getActivityId(), errorMsg);
		// Throwing after the comment is stored makes the failure leave execute, because this runs
		// inside its catch block.
		throw new RuntimeException(errorMsg);
	}
	
}
