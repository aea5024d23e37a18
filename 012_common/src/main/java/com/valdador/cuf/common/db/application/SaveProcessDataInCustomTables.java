/*
 * Registers a workflow application that writes process form data, plus optional typed constant
 * values, into a custom database table through DBSynchronizingService. The platform reads the
 * parameter list from definition and calls execute with the matching values. execute turns the
 * constant strings into typed objects and passes them, with the form variables and column
 * settings, to the synchronizing service. Any exception is caught there; when commentError is set,
 * a translated error message is attached to the running process as a comment through the shared
 * CommentService.
 */
package com.valdador.cuf.common.db.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.cuf.common.utils.handlers.ApplicationCommentHandler;
import com.valdador.cuf.common.utils.handlers.ErrorHandlersExecution;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.variable.Variable;

import org.springframework.beans.factory.annotation.Autowired;

@Application
public class SaveProcessDataInCustomTables {
	
	/**
	 * Does the actual table write; execute changes only the constants before handing every
	 * table-related input to it.
	 */
	@Autowired
	DBSynchronizingService dbeService;

	/**
	 * Used only on the error path, to post the failure message as a process comment.
	 */
	@Autowired
    private CommentService commentService;
	
    /**
     * Only database and commentError lack optional(), so every other parameter may reach execute
     * as null.
     */
    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder.id("custom-table-data-saver")
                .name("application.database.save_custom.name")
                .description("application.database.save_custom.desc")
                .category(new Category[] { Categories.DATABASE })
                .icon(SilkIconPack.DATABASE)
                .parameter()
                	.id("database")
                	.name("application.database.save_custom.db.name")
                	.description("application.database.save_custom.db.desc")    
                	.type(Types.STRING)
                	.create()
               .parameter()
                	.id("formTable")
                	.name("application.database.save_custom.form_table.name")
                	.description("application.database.save_custom.form_table.desc")
                	.type(Types.STRING)
                	.optional()
                	.create()
                .parameter()
                	.id("formVariables")
                	.name("application.database.save_custom.form_vars.name")
                	.description("application.database.save_custom.form_vars.desc")
                	.type(Types.VARIABLE_ARRAY)
                	.optional()
                	.create()                	
                .parameter()
                	.id("constants")
                	.name("application.database.save_custom.constants.name")
                	.description("application.database.save_custom.constants.desc")
                	.type(Types.STRING_ARRAY)
                	.optional()
                	.create()  
                .parameter()
                	.id("constantsTypes")
                	.name("application.database.save_custom.constants_types.name")
                	.description("application.database.save_custom.constants_types.desc")
                	.type(Types.STRING_ARRAY)
                	.optional()
                	.create()
                .parameter()
                	.id("formColIds")
                	.name("application.database.save_custom.form_colids.name")
                	.description("application.database.save_custom.form_colids.desc")
                	.type(Types.STRING_ARRAY)
                	.optional()
                	.create()                	
                .parameter()
                	.id("keyCols")
                	.name("application.database.save_custom.key_columns.name")
                	.description("application.database.save_custom.key_columns.desc")
                	.type(Types.STRING_ARRAY)
                	.optional()
                	.create()  
                .parameter()
                	.id("commentError")
                	.name("application.database.save_custom.comment_error.name")
                	.description("application.database.save_custom.comment_error.desc")
                	.type(Types.BOOLEAN)
                	.create();
               	                	
    }

	public void execute(ApplicationContext context,
    		@Param String database,
    		@Param String formTable,
    		@Param Variable[] formVariables, 
    		@Param String[] constants,
    		@Param String[] constantsTypes,
    		@Param String[] formColIds,
    		@Param String[] keyCols,
    		@Param Boolean commentError,
    		Translator translator) throws Exception{
    	
    	try {
    		
    		Object[] constantColumns;
    		// Both arrays are needed for conversion; if only one is supplied, the constants are
    		// ignored and no constant columns are written.
    		if(constants != null && constantsTypes != null){ 		
    			constantColumns = DataConverter.convertStrings(constants, constantsTypes);
    		} else {
    			// An empty array rather than null means the service always receives a non-null
    			// constants argument.
    			constantColumns = new Object[0];
    		}
    		
			// formVariables, formColIds and keyCols go through as received, so they may be null
			// when left unset.
			dbeService.synchronizeProcessData(
					database,
					formTable,
					formVariables,
					constantColumns,
					formColIds,
					keyCols
			);
			
		} catch (Exception e) {
			// The exception is caught and not rethrown in either case; this flag only decides
			// whether it is reported as a comment.
			if(commentError) {
	        	// The comment text is built from the message that rootMessage derives from the
	        	// exception, not from e's own message.
	        	String errMsg = buildErrorMessage(ErrorHandlersExecution.rootMessage(e), translator);
	        	// The comment handler is bound to the current process and activity ids taken from
	        	// the context, so the comment lands on the failing step.
	        	ErrorHandlersExecution han = new ErrorHandlersExecution(e, new ApplicationCommentHandler(commentService, context.getProcessId(), context.getActivityId(), errMsg));
	        	han.handle();
	        }
		}
    }
    
    /**
     * Prefixes the message with the translated save_custom.error text; for a translation "Save
     * failed" and message "table missing" the result is "Save failed: table missing".
     */
    private String buildErrorMessage(String message, Translator translator) {
		StringBuilder sb  = new StringBuilder();
		sb.append(translator.getMessage("application.database.save_custom.error"))
				.append(": ").append(message);
		return sb.toString();
	}
}
