/*
 * Workflow application that takes a number from a sequence and stores it in a process variable.
 * definition registers a format that defaults to "[N4]/[R2]", an optional sequence name, an
 * optional target variable, the error-comment flag, and a special-characters flag that defaults to
 * false. execute may sanitize the sequence name, then hands the format, the name and the injected
 * SequenceService to a SequenceGenerator and writes its output into the target. Exceptions are
 * passed to a comment handler or a standard handler, chosen by commentError.
 */
package com.valdador.cuf.common.general.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.utils.SequenceGenerator;
import com.valdador.cuf.common.utils.handlers.ApplicationCommentHandler;
import com.valdador.cuf.common.utils.handlers.ErrorHandlersExecution;
import com.valdador.cuf.common.utils.handlers.Handler;
import com.valdador.cuf.common.utils.handlers.StandardHandler;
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

    /**
     * Handed to each SequenceGenerator that execute builds.
     */
    @Autowired
    private SequenceService sequenceService;
    /**
     * Used only when commentError is true, to build the ApplicationCommentHandler.
     */
    @Autowired
    private CommentService commentService;

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        // Both optional parameters may reach execute as null. sequenceName is checked only before
        // sanitizing and is otherwise passed on as received.
        builder.id("sequenced-no-gen")
                .name("application.processdoc.set_seq_no.name")
                .description("application.processdoc.set_seq_no.name")
                .category(Categories.GENERAL)
                .icon(SilkIconPack.TAG_BLUE_ADD)

                .parameter().id("format")
                .name("application.processdoc.set_seq_no.format_param.name")
                .description("application.processdoc.set_seq_no.format_param.desc")
                .defaultValue("[N4]/[R2]")
                .type(Types.STRING)
                .create()

                .parameter().id("sequenceName")
                .name("application.processdoc.set_seq_no.name_param.name")
                .description("application.processdoc.set_seq_no.name_param.desc")
                .type(Types.STRING).optional()
                .create()

                .parameter().id("targetVariable")
                .name("application.processdoc.set_seq_no.target_param.name")
                .description("application.processdoc.set_seq_no.target_param.desc")
                .type(Types.VARIABLE).optional()
                .create()

                .parameter().id("commentError").name("application.processdoc.set_seq_no.error-msg.name")
                .description("application.processdoc.set_seq_no.error-msg.desc")
                .type(Types.BOOLEAN)
                .create()

                .parameter().id("specialCharacters").name("application.processdoc.set_seq_no.special-chars_param.name")
                .description("application.processdoc.set_seq_no.special-chars_param.desc")
                .type(Types.BOOLEAN).defaultValue(false)
                .create();
    }

    public void execute(ApplicationContext context,
                        @Param String format,
                        @Param String sequenceName,
                        @Param Variable targetVariable,
                        @Param Boolean commentError,
                        @Param Boolean specialCharacters,
                        Translator translator) throws Exception {
        // Any failure goes to the error handler, which rethrows it. Without the optional
        // targetVariable nothing is generated.
        try {
            // Each character outside ASCII letters and digits becomes "_", e.g. "Inv-2/A" gives
            // "Inv_2_A", so names differing only in such characters share one sequence. The optional
            // sequenceName is only sanitized when given.
            if (specialCharacters && sequenceName != null) {
                sequenceName = sequenceName.replaceAll("[^a-zA-Z0-9]", "_");
            }
            // The generator receives the name after the optional sanitizing. With
            // specialCharacters off, the raw name, or null, is passed on unchanged.
            SequenceGenerator sequenceGenerator = new SequenceGenerator(format, sequenceName, sequenceService);
            if (targetVariable != null) {
                // The target receives whatever generate returns, replacing any earlier value.
                targetVariable.setValue(sequenceGenerator.generate());
            }
        } catch (Exception e) {
            // A null commentError is treated as false, so the standard handler is used.
            Handler handler =
                    Boolean.TRUE.equals(commentError) ?
                            new ApplicationCommentHandler(commentService, context.getProcessId(), context.getActivityId(), e) :
                            new StandardHandler(context.getProcessId(), context.getActivityId(), e);
            // The chosen handler and the caught exception are wrapped together, and handle() runs
            // the handler for e.
            ErrorHandlersExecution handlerExecution = new ErrorHandlersExecution(e, handler);
            handlerExecution.handle();
        }
    }


}
