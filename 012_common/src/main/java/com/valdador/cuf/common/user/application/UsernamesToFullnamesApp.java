/*
 * Declares a workflow application that converts the value of one process variable into full names
 * through `UserDataService.getFullNames` and stores the result in a second variable. Any exception
 * during the read, conversion or write is passed to an error handler. The `commentError` flag
 * selects the handler: one built with `CommentService` when it is true, or a `StandardHandler`
 * when it is false. The handling itself runs through `ErrorHandlersExecution`.
 */
package com.valdador.cuf.common.user.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.user.UserDataService;
import com.valdador.cuf.common.utils.handlers.ApplicationCommentHandler;
import com.valdador.cuf.common.utils.handlers.ErrorHandlersExecution;
import com.valdador.cuf.common.utils.handlers.Handler;
import com.valdador.cuf.common.utils.handlers.StandardHandler;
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
public class UsernamesToFullnamesApp {

	/**
	 * Converts the source value into full names; the result is written to `targetVar` unchanged.
	 */
	@Autowired
	private UserDataService userService;

	/**
	 * Used only to build `ApplicationCommentHandler` when `commentError` is true.
	 */
	@Autowired
	private CommentService commentService;

	/**
	 * All three parameters are required. `sourceVar` and `targetVar` are variables, and
	 * `commentError` picks the error handling path.
	 */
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
				.create()

				.parameter()
				.id("targetVar")
				.name("application.user.usernames-to-fullnames.target_param.name")
				.description("application.user.usernames-to-fullnames.target_param.desc")
				.type(Types.VARIABLE)
				.create()

				.parameter()
				.id("commentError")
				.name("application.database.defaults.comment_error.name")
				.description("application.database.defaults.comment_error.desc")
				.type(Types.BOOLEAN)
				.create();

	}

	/**
	 * `execute` does not rethrow itself. Whether a failure reaches the workflow engine depends on
	 * what `ErrorHandlersExecution.handle()` does.
	 */
	public void execute(
			ApplicationContext context,
			ActivityContextMap activityContext,
			@Param Variable sourceVar,
			@Param Variable targetVar,
			@Param Boolean commentError,
			Translator translator) throws Exception {

		try {

			// The source value is cast to String, so a variable holding any other type raises
			// `ClassCastException`, which the catch below handles like any other failure.
			String sourceValue = (String) sourceVar.getValue();
			targetVar.setValue(userService.getFullNames(sourceValue));

		} 		catch (Exception e) {
			// With `commentError` true, the handler gets `commentService` together with the
			// process id, activity id and exception. Otherwise a `StandardHandler` gets the same
			// ids and exception.
			Handler handler = commentError ? new ApplicationCommentHandler(commentService, context.getProcessId(),
					context.getActivityId(), e) : new StandardHandler(context.getProcessId(),
					context.getActivityId(), e);
			// The caught exception and the chosen handler are passed together, and `handle()`
			// carries out the handling.
			ErrorHandlersExecution handlerExecution = new ErrorHandlersExecution(e, handler);
			handlerExecution.handle();

		}
	}
}
