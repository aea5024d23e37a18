/*
 * Replaces usernames with users' full names, using ReplaceUsernamesWithFullnames backed by the
 * user finder. The application can convert one source variable into one target variable, an array
 * of source variables into an array of target variables, or both in a single run. Any exception is
 * caught, and when commentError is set it is passed to ErrorHandlersExecution with a comment
 * handler bound to the current process and activity.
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
		builder.id("usernames-to-fullnames")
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
		
	
	/**
	 * The single and array paths are independent and can both run. A skipped path leaves its
	 * targets untouched.
	 */
	public void execute(ApplicationContext context, ActivityContextMap activityContext,
			@Param Variable sourceVar, @Param Variable targetVar, @Param Variable[] sourceArray,
			@Param Variable[] targetArray, @Param Boolean commentError, Translator translator) throws Exception {
		
		try {
			// The empty default skips the single path when sourceVar is absent. A source whose
			// value is not a String throws ClassCastException, which the catch below handles.
			String sourceValue = "";
			if (sourceVar != null) {
				sourceValue = (String) sourceVar.getValue();
			}
			// One converter is built from the single source value, and the array path reuses it by
			// swapping in the arrays. When sourceValue has text, targetVar must be present or the
			// resulting NullPointerException goes to the catch.
			ReplaceUsernamesWithFullnames converter = new ReplaceUsernamesWithFullnames(sourceValue,
					userFinder);
			
			// dla single
			if(StringUtils.hasText(sourceValue))
				targetVar.setValue(converter.replace());
			
			// dla array
			if(sourceArray != null && sourceArray.length > 0 && StringUtils.hasText((String)sourceArray[0].getValue())) {
				// This is reached only when the first array element holds text; the other elements
				// are not checked beforehand.
				converter.setSourceAndTargetVariables(sourceArray, targetArray);
				converter.replaceArrays();
			}
		} catch (Exception exception) {
			// Errors never leave the method here. Without commentError they are dropped silently,
			// and a null commentError fails on unboxing with a NullPointerException that does
			// escape.
			if (commentError) {
				ErrorHandlersExecution handlerExecution = new ErrorHandlersExecution(exception,
						new ApplicationCommentHandler(commentService, context.getProcessId(), 
								context.getActivityId(), exception.getMessage()));
				handlerExecution.handle();
			}
		}
		
		
	}

}
