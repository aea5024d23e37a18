/*
 * Workflow application that rewrites user names as full names, either from one source variable
 * into one target variable or from an array of source variables into an array of target variables.
 * Both paths share one ReplaceUsernamesWithFullnames converter, built with the single source value
 * and the injected UserFinder; the array path reuses it after handing it the arrays. Any failure
 * is caught, and when commentError is set it is passed to ErrorHandlersExecution with an
 * ApplicationCommentHandler for the current process and activity.
 */
package com.valdador.cuf.common.user.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.user.ReplaceUsernamesWithFullnames;
import com.valdador.cuf.common.utils.handlers.ApplicationCommentHandler;
import com.valdador.cuf.common.utils.handlers.ErrorHandlersExecution;
import com.valdador.pwfl.administration.user.UserFinder;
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
import org.springframework.util.StringUtils;

@Application
public class UsernamesToFullnamesApp {

	@Autowired
	private CommentService commentService;

	@Autowired
	private UserFinder userFinder;

	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		
		builder
			.id("usernames-to-fullnames")
			.name("application.user.usernames-to-fullnames.name")
			.description("application.user.usernames-to-fullnames.desc")
			.category(Categories.USER)
			.icon(SilkIconPack.USER_SUIT)
			.parameter()
				.id("sourceVar")
				.name("application.user.usernames-to-fullnames.source_param.name")
				.description("application.user.usernames-to-fullnames.source_param.desc")
				.type(Types.VARIABLE)
				.optional()
			.create()
			.parameter()
				.id("targetVar")
				.name("application.user.usernames-to-fullnames.target_param.name")
				.description("application.user.usernames-to-fullnames.target_param.desc")
				.type(Types.VARIABLE)
				.optional()
			.create()
			.parameter()
				.id("sourceArray")
				.name("application.user.usernames-to-fullnames.source_array.name")
				.description("application.user.usernames-to-fullnames.source_array.desc")
				.type(Types.VARIABLE_ARRAY)
				.optional()
			.create()
			.parameter()
				.id("targetArray")
				.name("application.user.usernames-to-fullnames.target_array.name")
				.description("application.user.usernames-to-fullnames.target_array.desc")
				.type(Types.VARIABLE_ARRAY)
				.optional()
			.create()
			.parameter()
				.id("commentError")
				.name("application.database.defaults.comment_error.name")
				.description("application.database.defaults.comment_error.desc")
				.type(Types.BOOLEAN)
			.create();
	}

	public void execute(ApplicationContext context, ActivityContextMap activityContext, @Param Variable sourceVar,
			@Param Variable targetVar, @Param Variable[] sourceArray, @Param Variable[] targetArray,
			@Param Boolean commentError, Translator translator) throws Exception {

		try {
			// Starts empty so that an unbound sourceVar simply disables the single-variable path
			// below instead of failing.
			String sourceValue = "";
			
			// The variable's value is cast to String; any other type raises ClassCastException,
			// which ends up in the catch block.
			if (sourceVar != null)
				sourceValue = (String) sourceVar.getValue();

			// The converter is built even when sourceValue is empty because the array path below
			// needs it as well.
			ReplaceUsernamesWithFullnames converter = new ReplaceUsernamesWithFullnames(sourceValue, userFinder);

			if (StringUtils.hasText(sourceValue))
				targetVar.setValue(converter.replace());

			// The array path runs only when the first source entry holds text; entries after it
			// are not checked here. The converter then receives both arrays, and replaceArrays
			// does the work.
			if (sourceArray != null && sourceArray.length > 0 && StringUtils.hasText((String) sourceArray[0].getValue())) {
				converter.setSourceAndTargetVariables(sourceArray, targetArray);
				converter.replaceArrays();
			}

		} catch (Exception e) {
			// The exception is not rethrown in either branch, so the call ends normally; with
			// commentError set, the handler receives the exception and its message.
			if (commentError) {
				ErrorHandlersExecution handlerExecution = new ErrorHandlersExecution(e,
						new ApplicationCommentHandler(commentService, context.getProcessId(), context.getActivityId(),
								e.getMessage()));
				handlerExecution.handle();
			}
		}
	}
}
