/*
 * Workflow application that writes the next formatted number from a named database sequence into a
 * process variable. definition declares the parameters shown to the designer, and execute receives
 * them. execute can replace non-alphanumeric characters in the sequence name, then has
 * SequenceGenerator build the value from the format and the injected sequenceService, and stores
 * the result. Failures either propagate or, when commentError is true, go to an error handler that
 * uses the injected commentService for the current process and activity.
 */
package com.valdador.cuf.common.general.applications;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.utils.SequenceGenerator;
import com.valdador.cuf.common.utils.handlers.ApplicationCommentHandler;
import com.valdador.cuf.common.utils.handlers.ErrorHandlersExecution;
import com.valdador.cuf.common.utils.handlers.Handler;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.variable.Variable;

import org.springframework.beans.factory.annotation.Autowired;

@Application
public class SetSequencedNo {

    @Autowired
    private SequenceService sequenceService;

    @Autowired
    private CommentService commentService;

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        // The parameter ids are the same as the names of execute's @Param arguments, and the
        // default format matches the one in the form action's definition.
        builder
                .id("sequenced-no-gen")
                .name("application.processdoc.set_seq_no.name")
                .description("application.processdoc.set_seq_no.name")
                .category(Categories.GENERAL)
                .icon(SilkIconPack.TAG_BLUE_ADD)
                .parameter()
                .id("format")
                .name("application.processdoc.set_seq_no.format_param.name")
                .description("application.processdoc.set_seq_no.format_param.desc")
                .defaultValue("[N4]/[R2]")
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
                .name("application.processdoc.set_seq_no.error-msg.name")
                .description("application.processdoc.set_seq_no.error-msg.desc")
                .type(Types.BOOLEAN)
                .defaultValue(Boolean.FALSE)
                .create()
                .parameter()
                .id("specialCharacters")
                .name("application.processdoc.set_seq_no.special-chars_param.name")
                .description("application.processdoc.set_seq_no.special-chars_param.desc")
                .type(Types.BOOLEAN)
                .defaultValue(false)
                .create();
    }


    public void execute(ApplicationContext context, @Param String format,
                        @Param String sequenceName,
                        @Param Variable targetVariable,
                        @Param Boolean commentError,
                        @Param Boolean specialCharacters,
                        Translator translator
    ) throws Exception {
        SequenceGenerator sequenceGenerator;
        try {
            // sequenceName is optional, so only sanitize it when given
            if (specialCharacters && sequenceName != null) {
                // Each character outside ASCII letters and digits becomes its own underscore, so
                // "Order No.1" becomes "Order_No_1" and "a--b" becomes "a__b".
                sequenceName = sequenceName.replaceAll("[^a-zA-Z0-9]", "_");
            }
            // A new generator is built on every call from the possibly sanitized name; an absent
            // sequenceName is passed on as null.
            sequenceGenerator = new SequenceGenerator(format, sequenceName, sequenceService);
            // The variable is assigned only if generate returns; any exception skips the
            // assignment and leaves the old value in place.
            targetVariable.setValue(sequenceGenerator.generate());
        } catch (Exception e) {
            if (!commentError) {
                // With commentError false the original exception propagates to the caller
                // unchanged.
                throw e;
            }
            // Ties the exception to the current process and activity so the handler can record it
            // through commentService. After handle, execute returns normally without setting the
            // variable.
            Handler handler = new ApplicationCommentHandler(commentService,
                    context.getProcessId(), context.getActivityId(), e);
            ErrorHandlersExecution handlerExecution = new ErrorHandlersExecution(e, handler);
            handlerExecution.handle();
        }

    }
}
