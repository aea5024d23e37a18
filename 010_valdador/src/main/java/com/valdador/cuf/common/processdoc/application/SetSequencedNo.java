/*
 * Generates a formatted sequence number and stores it in an optional target variable, as a
 * workflow application step. The definition exposes format (default "NNNN/RR"), an optional
 * sequence name, the optional target and an error-comment switch. On every call, execute builds a
 * new generator from format and sequence name and writes the generated value. Errors are wrapped
 * and rethrown, after an optional translated comment on the activity.
 */
package com.valdador.cuf.common.processdoc.application;

import com.valdador.client.utils.IntersnackSequenceGenerator;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.application.ErrorMessageToCommentHandler;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import org.springframework.beans.factory.annotation.Autowired;

@Application
public class SetSequencedNo {
	
	@Autowired
	DBSynchronizingService dbeService;
	@Autowired
	private ErrorMessageToCommentHandler errorHandler;
	
	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder
			.id("sequenced-no-gen")
			.name("application.processdoc.set_seq_no.name")
			.description("application.processdoc.set_seq_no.name")
			.category(Categories.PROCESS_DOCUMENT)
			.icon(SilkIconPack.TAG_BLUE_ADD)
			.parameter()
				.id("format")
				.name("application.processdoc.set_seq_no.format_param.name")
				.description("application.processdoc.set_seq_no.format_param.desc")
				.defaultValue("NNNN/RR")
				.type(Types.STRING)
				.create()
			.parameter()
				.id("sequenceName")
				.name("application.processdoc.set_seq_no.name_param.name")
				.description("application.processdoc.set_seq_no.name_param.desc")
				.type(Types.STRING)
				.optional()
				.create()
			.parameter()
				.id("targetVariable")
				.name("application.processdoc.set_seq_no.target_param.name")
				.description("application.processdoc.set_seq_no.target_param.desc")
				.type(Types.VARIABLE)
				.optional()
				.create()
			.parameter()
				.id("commentError")
				.name("application.database.save_custom.comment_error.name")
				.description("application.database.save_custom.comment_error.desc")
				.type(Types.BOOLEAN)
				.create();
	}
	
	
	/**
	 * A failure is commented on the activity only when commentError is true, and is always
	 * rethrown; a null commentError counts as false.
	 */
	public void execute(ApplicationContext context, @Param String format, @Param String sequenceName, 
			@Param Variable targetVariable, @Param Boolean commentError, Translator translator) {
		try {
			// The generator is built even when targetVariable is null, so any exception from its
			// constructor still reaches the error path.
			IntersnackSequenceGenerator sequenceGenerator = new IntersnackSequenceGenerator(format, sequenceName);
			// targetVariable is declared optional; when it is absent, no value is stored.
			if (targetVariable != null) {
				targetVariable.setValue(sequenceGenerator.generate(true));
			}
		} catch (Exception e) {
            // Boolean.TRUE.equals avoids unboxing, so a null flag skips the comment instead of
            // throwing NullPointerException.
            if (Boolean.TRUE.equals(commentError)) {
                String errorMessage = buildErrorMessage(e.getMessage(), translator);
                errorHandler.addComment(context.getProcessId(), context.getActivityId(), errorMessage);
            }
            // Wrapping keeps the original exception as the cause, so its stack trace survives the
            // rethrow.
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * Produces "<translated label>: <message>". A null message adds the text "null", as
	 * StringBuilder does for null strings.
	 */
	private String buildErrorMessage(String message, Translator translator) {
        StringBuilder sb = new StringBuilder();
        sb.append(translator.getMessage("application.database.save_custom.error.name"))
            .append(": ").append(message);
        return sb.toString();
    }
}
