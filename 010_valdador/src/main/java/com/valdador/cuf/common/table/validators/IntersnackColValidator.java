/*
 * Validates a pair of numeric table columns row by row: a row where both columns hold a positive
 * number produces either an error or, when confirmation is true, a confirmation prompt. In both
 * cases the prompt or error carries the alert text. The definition method declares the two column
 * variables, the confirmation flag and the alert string. Validate reads both columns as Double
 * arrays indexed in parallel and reports through the ValidationErrors passed in.
 */
package com.valdador.cuf.common.table.validators;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.variable.Variable;

import org.apache.log4j.Logger;

@Validator
public class IntersnackColValidator {

    public static Logger log = Logger.getLogger(IntersnackColValidator.class);

    @Define
    public void definition(ValidatorDefinitionBuilder builder) {
        builder.id("intersnack-col-validator")
                .name("validator.intersnack-col-validator.name")
                .description("validator.intersnack-col-validator.desc")
                .icon(SilkIconPack.APPLICATION)
                .category(Categories.TABLE)
                .parameter()
                .id("columnA")
                .name("validator.intersnack-col-validator.columnA.name")
                .type(Types.VARIABLE)
                .create()
                .parameter()
                .id("columnB")
                .name("validator.intersnack-col-validator.columnB.name")
                .type(Types.VARIABLE)
                .create()
                .parameter()
                .id("confirmation")
                .name("validator.rows-validator.confirmation.name")
                .type(Types.BOOLEAN)
                .create()
                .parameter()
                .id("alert")
                .name("validator.rows-validator.alert.name")
                .description("validator.rows-validator.alert.desc")
                .type(Types.STRING)
                .create();
    }

    /**
     * Both column values must be Double[]; any other array type fails the cast with a
     * ClassCastException. The index runs over arrayA's length only, so arrayB must be at least
     * that long, and any extra entries in arrayB are never checked.
     */
    public void validate(@Param("columnA") Variable columnA,
            @Param("columnB") Variable columnB,
            @Param("confirmation") Boolean confirmation,
            @Param("alert") String alert,
            ContextVariables contextVariables,
            ValidationErrors errors,
            Translator translator,
            ActivityContextMap contextmap) {

        Double[] arrayA = (Double[]) columnA.getValue();
        Double[] arrayB = (Double[]) columnB.getValue();

        // a row may not have positive values in both columns at once
        for (int i = 0; i < arrayA.length; i++) {
            // Null cells are skipped, so a blank in either column never triggers. For example, 3.0
            // and 0.0 pass, while 3.0 and 2.5 fail. The loop does not stop after a hit, so each
            // offending row adds its own entry with the same alert text, and a null confirmation
            // throws on unboxing at the first hit.
            if (arrayA[i] != null && arrayB[i] != null && arrayA[i] > 0 && arrayB[i] > 0) {
                if (confirmation) {
                    errors.addConfirmation(alert,
                            translator.getMessage("validator.title_default"));
                } else {
                    errors.add(alert);
                }
            }
        }
    }
}
