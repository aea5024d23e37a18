/*
 * Workflow application that checks whether another process of the same definition already holds
 * the values of the given variables, and writes trueValue or falseValue into targetVariable.
 * definition registers the parameters. execute resolves the current process's definition id,
 * builds index filters that exclude the current process and require equality for each variable,
 * and asks the process finder for matches. Any match gives trueValue and no match gives
 * falseValue. A SQLGrammarException from the lookup counts as no duplicates, while other
 * exceptions go to a comment handler or a standard handler, chosen by commentError.
 */
package com.valdador.cuf.common.general.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.utils.IndexFiltersBuilder;
import com.valdador.cuf.common.utils.handlers.ApplicationCommentHandler;
import com.valdador.cuf.common.utils.handlers.ErrorHandlersExecution;
import com.valdador.cuf.common.utils.handlers.Handler;
import com.valdador.cuf.common.utils.handlers.StandardHandler;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.exception.SQLGrammarException;
import org.springframework.beans.factory.annotation.Autowired;

@Application
public class CheckUniqueness {

    @Autowired
    private CommentService commentService;

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        // The five parameter ids are the same as the names of execute's @Param arguments.
        // commentError reuses the label keys of the database defaults.
        builder.id("uniqueness-app")
                .name("application.general.uniqueness.name")
                .description("application.general.uniqueness.desc")
                .category(Categories.GENERAL)
                .icon(SilkIconPack.PACKAGE)
                .parameter().id("variables")
                .name("application.general.uniqueness.variables_param.name")
                .description("application.general.uniqueness.variables_param.desc")
                .type(Types.VARIABLE_ARRAY).create()
                .parameter().id("targetVariable")
                .name("application.general.uniqueness.target_param.name")
                .description("application.general.uniqueness.target_param.desc")
                .type(Types.VARIABLE).create()
                .parameter().id("trueValue")
                .name("application.general.uniqueness.true_val_param.name")
                .description("application.general.uniqueness.true_val_param.desc")
                .type(Types.STRING).create()
                .parameter().id("falseValue")
                .name("application.general.uniqueness.false_val_param.name")
                .description("application.general.uniqueness.false_val_param.desc")
                .type(Types.STRING).create()
                .parameter().id("commentError")
                .name("application.database.defaults.comment_error.name")
                .description("application.database.defaults.comment_error.desc")
                .type(Types.BOOLEAN).create()

        ;
    }

    public void execute(ApplicationContext context,
                        @Param Variable[] variables,
                        @Param Variable targetVariable,
                        @Param String trueValue,
                        @Param String falseValue,
                        @Param Boolean commentError,
                        Translator translator
    ) throws Exception {
        try {
            ProcessFinder processFinder = FinderFactory.getProcessFinder();
            String processDefId = getProcessDefId(context);
            List<IndexFilter> filters = buildFilters(variables, context.getProcessId());
            // The search is limited to processes whose definition id is the one resolved from the
            // running process.
            List<Process> duplicates = processFinder.findByIndexes(processDefId, filters);
            handleResult(duplicates, trueValue, falseValue, targetVariable);
        } catch (SQLGrammarException e) {
            // A grammar error from the query is handled as an empty result. targetVariable
            // therefore receives falseValue, and the error never reaches the handlers below.
            handleResult(new ArrayList<Process>(), trueValue, falseValue, targetVariable);
        } catch (Exception e) {
            // commentError is unboxed here: true selects the handler built on the comment service,
            // false the standard one. Both handlers receive the process id, the activity id and
            // the exception.
            Handler handler =
                    commentError ?
                            new ApplicationCommentHandler(commentService, context.getProcessId(), context.getActivityId(), e) :
                            new StandardHandler(context.getProcessId(), context.getActivityId(), e);
            ErrorHandlersExecution handlerExecution = new ErrorHandlersExecution(e, handler);
            handlerExecution.handle();
        }
    }

    private String getProcessDefId(ApplicationContext validationContext) {
        ProcessService processService = ServiceFactory.getProcessService();
        // The running process is fetched with "processDefinition" requested, and the id of its
        // definition is returned. The only input taken from the context is the process id.
        Process process = processService.getProcess(validationContext.getProcessId(), "processDefinition");
        return process.getProcessDefinition().getProcessDefinitionId();
    }

    private void handleResult(List<Process> duplicates, String trueValue, String falseValue, Variable targetVariable) {
        // Only emptiness matters, so one duplicate and ten duplicates both give trueValue.
        if (!duplicates.isEmpty()) {
            targetVariable.setValue(trueValue);
        } else {
            targetVariable.setValue(falseValue);
        }
    }

    private List<IndexFilter> buildFilters(Variable[] variables, String processId) {
        IndexFiltersBuilder ifb = IndexFiltersBuilder.getProperIndexFiltersBuilder();
        // The NOTEQ filter on processId keeps the running process from matching itself. With an
        // empty variables array, this is the only filter.
        ifb.addFilter(new SimpleIndexFilter("processId", processId, FilterOperator.NOTEQ));
        for (Variable variable : variables) {
            // Each variable adds an equality filter keyed by its id, with its value from
            // getValueAsPmidxType and its type. For example, two variables give three filters in
            // total.
            ifb.addEqualFilter(variable.getId(), variable.getValueAsPmidxType(), variable.getType());
        }
        return ifb.getFilters();
    }


}
