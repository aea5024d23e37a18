/*
 * Rejects a form, or asks the user to confirm it, when another process of the same definition
 * already holds equal values in the chosen variables. validate gets a process finder and a process
 * service on first use, reads the current process's definition id, builds index filters and
 * searches for matching processes. handleResult turns any match into an error or a confirmation
 * that carries the alert text. The filters leave out the current process, require equality on each
 * chosen variable and rule out each listed value of an optional discriminating variable. The
 * parameter ids declared in definition match validate's @Param argument names.
 */
package com.valdador.cuf.common.processdoc.validators;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@Validator
public class ValidateUniqueness {

    public static Logger log = Logger.getLogger(ValidateUniqueness.class);
    /**
     * These fields are filled on first use by the set methods, which assign only while the field
     * is null, so a value placed here beforehand is kept.
     */
    ProcessFinder processFinder;
    ProcessService processService;

    /**
     * discriminatingVar and discriminatingValues are optional, so validate can receive null for
     * them; buildFilters adds the discriminator filters only when both are non-null.
     */
    @Define
    public void definition(ValidatorDefinitionBuilder builder) {
        builder
                .id("processdoc-uniqueness-validator")
                .name("validator.processdoc.uniqueness.name")
                .description("validator.processdoc.uniqueness.desc")
                .category(Categories.PROCESS_DOCUMENT)
                .icon(SilkIconPack.PACKAGE)
                .parameter()
                .id("variables")
                .name("validator.processdoc.uniqueness.variables_param_name")
                .description("validator.processdoc.uniqueness.variables_param_desc")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("discriminatingVar")
                .name("validator.processdoc.uniqueness.discriminating_param.name")
                .description("validator.processdoc.uniqueness.discriminating_param.desc")
                .type(Types.VARIABLE)
                .optional()
                .create()
                .parameter()
                .id("discriminatingValues")
                .name("validator.processdoc.uniqueness.discriminatingVals_param.name")
                .description("validator.processdoc.uniqueness.discriminatingVals_param.desc")
                .type(Types.STRING_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("confirmation")
                .name("validator.confirm_param.name_default")
                .description("validator.confirm_param.desc_default")
                .type(Types.BOOLEAN)
                .create()
                .parameter()
                .id("alert")
                .name("validator.alert_param.name_default")
                .description("validator.alert_param.desc_default")
                .type(Types.STRING)
                .create();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void validate(@Param Variable[] variables,
                         @Param Boolean confirmation,
                         @Param String alert,
                         @Param Variable discriminatingVar,
                         @Param String[] discriminatingValues,
                         ValidationContext validationContext,
                         ValidationErrors errors,
                         Translator translator) {
        // Both lookups must run before getProcessDefId and findByIndexes, which dereference these
        // fields.
        setProcessFinder();
        setProcessService();
        // The search is limited to processes of the current process's definition, so processes of
        // other definitions never count as duplicates.
        String processDefId = getProcessDefId(validationContext);
        log.debug("processDefId: " + processDefId);
        List<IndexFilter> filters = buildFilters(variables, validationContext.getProcessId(), discriminatingVar,
                discriminatingValues);

        List<Process> duplicates = processFinder.findByIndexes(processDefId, filters);
        handleResult(duplicates, confirmation, errors, alert, translator);
    }

    private String getProcessDefId(ValidationContext validationContext) {
        Process process = processService.getProcess(validationContext.getProcessId(), "processDefinition");
        return process.getProcessDefinition().getProcessDefinitionId();
    }

    @SuppressWarnings("rawtypes")
    private void handleResult(List<Process> duplicates,
                              Boolean confirmation, ValidationErrors errors,
                              String alert, Translator translator) {
        // An empty result adds nothing to errors. confirmation is unboxed in the next check, so a
        // null value throws NullPointerException. True adds a confirmation with the translated
        // default title and false adds a plain error; both use alert as the message.
        if (!duplicates.isEmpty()) {
            if (confirmation) {
                errors.addConfirmation(alert, translator.getMessage("validator.title_default"));
            } else {
                errors.add(alert);
            }
        }
    }

    /**
     * Example: variables a=1 and b="X", with discriminatingVar status and values ["closed",
     * "draft"], give five filters: processId NOTEQ current, a EQ 1, b EQ "X", status NOTEQ
     * "closed" and status NOTEQ "draft". In general the count is 1 + variables.length, plus
     * discriminatingValues.length when both discriminator arguments are non-null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<IndexFilter> buildFilters(Variable[] variables, String processId,
                                           Variable discriminatingVar,
                                           String [] discriminatingValues) {
        List<IndexFilter> filters = new ArrayList<IndexFilter>();
        log.debug("processId: " + processId);
        // the current process must not count as its own duplicate
        filters.add(new SimpleIndexFilter("processId", processId, FilterOperator.NOTEQ));
        // variables must be non-null for this loop; an empty array leaves only the processId
        // filter.
        for (Variable variable : variables) {
            log.debug("variable: " + variable.getValue());
            Object value = variable.getValue();
            // DATE variables are compared through getValueAsBasicType rather than getValue, so the
            // filter holds the basic-type form of the date.
            if (variable.getType() == Types.DATE) {
                value = variable.getValueAsBasicType();
            }
            filters.add(new SimpleIndexFilter(variable.getId(), value, FilterOperator.EQ));
        }
        
        // processes whose discriminating variable holds one of the given values are skipped
        if(discriminatingVar != null && discriminatingValues != null){
        	// Each value adds its own NOTEQ filter on the same variable id; an empty array adds
        	// none.
        	for(String value :discriminatingValues){
        		filters.add(new SimpleIndexFilter(discriminatingVar.getId(), value, FilterOperator.NOTEQ));
        	}
        }
        
        return filters;
    }

    /**
     * Called at the start of every validate; the factory is asked only while the field is still
     * null.
     */
    private void setProcessFinder() {
        if (processFinder == null) {
            processFinder = FinderFactory.getProcessFinder();
        }
    }

    private void setProcessService() {
        if (processService == null) {
            processService = ServiceFactory.getProcessService();
        }
    }

}
