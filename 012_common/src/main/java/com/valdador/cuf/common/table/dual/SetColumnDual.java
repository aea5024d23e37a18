/*
 * Provides a workflow component that overwrites entries of an array-valued variable with the
 * result of a function, optionally only for rows where a condition function returns true. Before
 * evaluating anything for a row, it stores the row index in the "currentRow" context variable, so
 * both functions can refer to the row being processed. The updated array is written back to the
 * same variable at the end. Of the two entry points, set logs and rethrows any failure. execute
 * instead passes the failure to an error handler, which either comments on the process or uses
 * standard handling, depending on commentError.
 */
package com.valdador.cuf.common.table.dual;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.utils.handlers.ApplicationCommentHandler;
import com.valdador.cuf.common.utils.handlers.ErrorHandlersExecution;
import com.valdador.cuf.common.utils.handlers.Handler;
import com.valdador.cuf.common.utils.handlers.StandardHandler;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.invocable.CommonDefinitionBuilder;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.variable.Variable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Application
@VariableSetter
public class SetColumnDual {

    private static final Logger log = LoggerFactory.getLogger(SetColumnDual.class);

    /**
     * Used only by execute, and only when commentError is true, to build an
     * ApplicationCommentHandler.
     */
    @Autowired
    CommentService commentService;

    /**
     * Declares the component's metadata and inputs. The "currentRow" context variable declared
     * here is the one setColumns writes on each iteration. "condition" is the only optional
     * parameter, and commentError defaults to false.
     */
    @Define
    public void definition(CommonDefinitionBuilder builder) {
        // @formatter:off
        builder.id("set-row-dual")
                .name("dual-app-set.set-row-dual.name")
                .description("dual-app-set.set-row-dual.desc")
                .category(Categories.TABLE)
                .icon(SilkIconPack.TABLE_EDIT)
                .contextVariable()
                    .id("currentRow")
                    .name("dual-app-set.set-row-dual.currentRow.name")
                    .type(Types.INTEGER)
                    .create()
                .parameter()
                    .id("value")
                    .name("dual-app-set.set-row-dual.value.name")
                    .description("dual.set-row-dual.value.desc")
                    .type(Types.FUNCTION)
                    .create()
                .parameter()
                    .id("column")
                    .name("dual-app-set.set-row-dual.column.name")
                    .type(Types.VARIABLE)
                    .create()
                .parameter()
                    .id("condition")
                    .name("dual-app-set.set-row-dual.condition.name")
                    .description("dual.set-row-dual.condition.desc")
                    .type(Types.FUNCTION)
                    .optional()
                    .create()
                .parameter()
                    .id("commentError")
                    .name("application.database.defaults.comment_error.name")
                    .description("application.database.defaults.comment_error.desc")
                    .type(Types.BOOLEAN)
                    .defaultValue(Boolean.FALSE)
                    .create();
    }

    /**
     * Entry point used when the component acts as a variable setter. Any failure is logged by
     * message only and then rethrown unchanged, so the caller decides how to react.
     */
    public void set(
            @Param FunctionCall value,
            @Param Variable column,
            @Param FunctionCall condition,
            @Param Boolean commentError,
            ContextVariables contextVariables
    ) throws Exception {
        try {
            setColumns(value, column, condition, contextVariables);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw e;
        }
    }

    /**
     * The column's value must be an Object[], or the cast fails. An empty array skips the loop and
     * is written back unchanged. For example, with three rows and a condition true only when
     * currentRow is 1, currentRow takes the values 0, 1 and 2, and only index 1 receives
     * value.call().
     */
    private void setColumns(FunctionCall value, Variable column, FunctionCall condition, ContextVariables contextVariables) throws IllegalArgumentException {
        Object[] valuesInColumn = (Object[]) column.getValue();
        for (int i = 0; i < valuesInColumn.length; i++) {
            // Must run before checkCondition and updateColumnValues, because both functions read
            // the current row from the context.
            contextVariables.set("currentRow", i);
            if (checkCondition(condition)) {
                updateColumnValues(i, valuesInColumn, value, column);
            }
        }
        // Writes the array back so the variable reflects the replaced entries.
        column.setValue(valuesInColumn);
    }
    
    /**
     * Entry point used when the component runs as a process application. Failures from setColumns
     * do not propagate directly. The process and activity ids from the context go into whichever
     * handler commentError selects, and ErrorHandlersExecution then handles the exception.
     */
    public void execute(
            ApplicationContext context,
            @Param FunctionCall value,
            @Param Variable column,
            @Param FunctionCall condition,
            @Param Boolean commentError,
            ContextVariables contextVariables
    ) throws Exception {
        try {
            setColumns(value, column, condition, contextVariables);
        } catch (Exception e) {
            Handler handler = commentError ? 
                    new ApplicationCommentHandler(commentService, context.getProcessId(), context.getActivityId(), e) : 
                    new StandardHandler(context.getProcessId(), context.getActivityId(), e);
            ErrorHandlersExecution handlerExecution = new ErrorHandlersExecution(e, handler);
            handlerExecution.handle();
        }
    }

    private boolean checkCondition(FunctionCall condition) {
        try {
            // A missing condition means every row is updated. Any exception, including a
            // non-boolean result failing the cast, is replaced by an IllegalArgumentException with
            // a fixed message, and the original message is only logged.
            return condition == null || (boolean) condition.call();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new IllegalArgumentException("'Condition' parameter returns invalid type! Correct type is boolean.");
        }
    }

    private void updateColumnValues(int i, Object[] valuesInColumn, FunctionCall value, Variable column) {
        try {
            // Stores the function's result at index i. Any exception from the call becomes an
            // IllegalArgumentException naming the column, and this stops the whole loop.
            valuesInColumn[i] = value.call();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new IllegalArgumentException("You tried to set column " + column.getName() + " with value of invalid type.");
        }
    }
}
