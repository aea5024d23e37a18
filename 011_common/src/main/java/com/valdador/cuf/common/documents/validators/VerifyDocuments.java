/*
 * Checks whether the documents attached to a process, its current activity or its stage meet
 * counting conditions set on a workflow form, and reports failures as a form error or a
 * confirmation window. The condition rows arrive as parallel arrays (class name, count, operator,
 * optional file-name pattern). validate walks them by index and turns each row into its own
 * single-condition VerificationDefinition through validateDocuments, formVerificationConditions,
 * establishMode and determineConditionType. Each definition is passed to the injected
 * DocumentVerifier. Failed rows are rendered into HTML list items by formatValidationItem and
 * combined under AND or OR semantics into the final message.
 */
package com.valdador.cuf.common.documents.validators;

import com.valdador.cuf.archive.verification.ConditionType;
import com.valdador.cuf.archive.verification.DocumentVerifier;
import com.valdador.cuf.archive.verification.VerificationMode;
import com.valdador.cuf.archive.verification.internal.condition.EQCondition;
import com.valdador.cuf.archive.verification.internal.condition.GECondition;
import com.valdador.cuf.archive.verification.internal.condition.GTCondition;
import com.valdador.cuf.archive.verification.internal.condition.LECondition;
import com.valdador.cuf.archive.verification.internal.condition.LTCondition;
import com.valdador.cuf.archive.verification.internal.condition.NOTEQCondition;
import com.valdador.cuf.archive.verification.internal.mode.ActivityVerificationMode;
import com.valdador.cuf.archive.verification.internal.mode.ProcessVerificationMode;
import com.valdador.cuf.archive.verification.internal.mode.StageVerificationMode;
import com.valdador.cuf.archive.verification.model.VerificationCondition;
import com.valdador.cuf.archive.verification.model.VerificationDefinition;
import com.valdador.cuf.archive.verification.model.VerificationResult;
import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.form.component.annotation.ComponentsFormScript;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.Confirmation;
import com.valdador.pwfl.workflow.form.validator.error.ConfirmationMessageType;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is responsible for validation of process activity, stage or process
 * documents.
 * 
 * It's possible validate for example
 * number of documents with class 'RequestForDocument' in activity 'ZPM Clerk
 * verification' required by process definition is less than 2.
 * 
 *
 */
@ComponentsFormScript(value = "scripts/dynamic-pwe/verify-documents-form.js")
@Validator
public class VerifyDocuments {

    /**
     * Used only by extractDocumentCount, to record a failure while parsing the current count out
     * of a verifier message.
     */
    private static final Logger log = LoggerFactory.getLogger(VerifyDocuments.class);

    /**
     * Injected by Spring; every row check ends in a call to its verifyDocuments.
     */
    @Autowired
    private DocumentVerifier verifier;

    @Define
    public void definition(ValidatorDefinitionBuilder builder) {
        builder.id("verify-documents")
            .name("validator.verify-documents.name")
            .description("validator.verify-documents.desc")
            .category(Categories.DOCUMENTS)
            .documentationLink("https://plusworkflow.helpdocsonline.com/{PROPROFS_LANGUAGE}verification-of-process-documents")
            .icon(DivanteIcon.CHECK_CIRCLE)
            .parameter()
                .id("verificationMode")
                .name("validator.verify-documents.verify-mode.name")
                .description("validator.verify-documents.verify-mode.desc")
                .type(Types.STRING)
                .defaultValue("activity")
            .create()
            .parameter()
                .id("documentClassName")
                .name("validator.verify-documents.documentClassName.name")
                .description("validator.verify-documents.documentClassName.desc")
                .type(Types.STRING_ARRAY)
            .create()
            .parameter()
                .id("documentCount")
                .name("validator.verify-documents.documentCount.name")
                .description("validator.verify-documents.documentCount.desc")
                .type(Types.INTEGER_ARRAY)
            .create()
            .parameter()
                .id("conditionType")
                .name("validator.verify-documents.conditionType.name")
                .description("validator.verify-documents.conditionType.desc")
                .type(Types.STRING_ARRAY)
            .create()
            .parameter()
                .id("fileNameRegExp")
                .name("validator.verify-documents.fileNameRegExp.name")
                .description("validator.verify-documents.fileNameRegExp.desc")
                .type(Types.STRING_ARRAY)
                .optional()
            .create()
            .parameter()
                .id("conditionalOperator")
                .name("validator.verify-documents.conditionOperator.name")
                .description("validator.verify-documents.conditionOperator.desc")
                .type(Types.STRING)
                .defaultValue("AND")
            .create()
            .parameter()
                .id("confirmation")
                .name("validator.confirm_param.name_default")
                .description("validator.confirm_param.desc_default")
                .type(Types.BOOLEAN)
                .defaultValue(Boolean.FALSE)
            .create()
            .parameter()
                .id("messageWindowTitle")
                .name("validator.verify-documents.messageWindowTitle.name")
                .description("validator.verify-documents.messageWindowTitle.desc")
                .type(Types.STRING)
                .optional()
            .create()
            .parameter()
                .id("acceptButtonName")
                .name("validator.verify-documents.acceptButtonName.name")
                .description("validator.verify-documents.acceptButtonName.desc")
                .type(Types.STRING)
                .optional()
            .create()
            .parameter()
                .id("cancelButtonName")
                .name("validator.verify-documents.cancelButtonName.name")
                .description("validator.verify-documents.cancelButtonName.desc")
                .type(Types.STRING)
                .optional()
            .create()
            .parameter()
                .id("messageIconType")
                .name("validator.verify-documents.messageIconType.name")
                .description("validator.verify-documents.messageIconType.desc")
                .type(Types.STRING)
                .optional()
            .create()
            .parameter()
                .id("message")
                .name("validator.verify-documents.message.name")
                .description("validator.verify-documents.message.desc")
                .type(Types.STRING)
                .optional()
            .create();
    }

    // @formatter:off
    public void validate(
                    @Param String verificationMode, 
                    @Param String[] documentClassName, 
                    @Param Long[] documentCount, 
                    @Param String[] conditionType,
                    @Param String[] fileNameRegExp,
                    @Param String conditionalOperator,
                    @Param Boolean confirmation,
                    @Param String messageWindowTitle,
                    @Param String acceptButtonName,
                    @Param String cancelButtonName,
                    @Param String messageIconType,
                    @Param String message,
                    ValidationContext validationContext,
                    ValidationErrors errors, 
                    Translator translator) {
    // @formatter:on
        
        StringBuilder stringBuilder = new StringBuilder();
        // Decides at the end whether anything is reported; stringBuilder holds the list items that
        // go with it.
        boolean hasValidationErrors = false;
        
        // The operator is matched case-sensitively, so only the exact strings "AND" and "OR" are
        // accepted.
        if (conditionalOperator.equals("AND")) {
            for (int i = 0; i < documentClassName.length; i++) {
                // Each row is verified on its own by wrapping its values in one-element arrays.
                // fileNameRegExp is optional and may be null as a whole, in which case the row
                // gets a null pattern. The other arrays must be at least as long as
                // documentClassName, or indexing them throws.
                VerificationResult validationResult = validateDocuments(verificationMode, new String[] { documentClassName[i] }, new Long[] { documentCount[i] },
                                new String[] { conditionType[i] }, new String[] { fileNameRegExp != null ? fileNameRegExp[i] : null }, validationContext, translator);

                // Under AND, all rows are always checked, and every failing row adds one item, so
                // the message lists each unmet condition.
                if (!validationResult.isValid()) {
                    hasValidationErrors = true;
                    stringBuilder.append(formatValidationItem(documentClassName[i], documentCount[i], conditionType[i], validationResult, translator));
                }
            }
        } else if (conditionalOperator.equals("OR")) {
            // Under OR, rows are checked in order until one passes. If none passes, every row has
            // added its item.
            for (int i = 0; i < documentClassName.length; i++) {
                VerificationResult validationResult = validateDocuments(verificationMode, new String[] { documentClassName[i] }, new Long[] { documentCount[i] },
                                new String[] { conditionType[i] }, new String[] { fileNameRegExp != null ? fileNameRegExp[i] : null }, validationContext, translator);

                // Example: row 0 fails and appends an item, then row 1 passes. The builder and
                // flag are reset and the loop stops, so nothing is reported and later rows are not
                // checked.
                if (validationResult.isValid()) {
                    stringBuilder = new StringBuilder();
                    hasValidationErrors = false;
                    break;
                } else {
                    hasValidationErrors = true;
                    stringBuilder.append(formatValidationItem(documentClassName[i], documentCount[i], conditionType[i], validationResult, translator));
                }
            }
        } else {
            // Any other operator value, such as lowercase "or", stops validation with a translated
            // error instead of reporting.
            throw new IllegalArgumentException(translator.getMessage("validator.verify-documents.operator.conditional.unknown"));
        }
        
        if (hasValidationErrors) {
            // The header tells the user whether all conditions or any one of them had to hold.
            String headerKey = conditionalOperator.equals("AND") ? "validator.verify-documents.conditions.all" : "validator.verify-documents.conditions.any";
            StringBuilder finalMessage = new StringBuilder();

            // A non-blank custom message replaces the generated header and item list entirely, so
            // the per-row details are not shown.
            if (StringUtils.isNotBlank(message)) {
                finalMessage.append(message);
            } else {
                finalMessage.append("<p>").append(translator.getMessage(headerKey)).append("</p>")
                		.append("<ul>").append(stringBuilder).append("</ul>");
            }
            
        	// Boolean.TRUE.equals treats a null confirmation like false.
        	if (Boolean.TRUE.equals(confirmation)) {
                // The translated confirmation question is appended only to the generated text,
                // never to a custom message.
                if (!StringUtils.isNotBlank(message)) {
                    finalMessage.append(" ");
                    finalMessage.append(translator.getMessage("validator.confirmation.question"));
                }
                // A blank window title falls back to the translated default title.
                Confirmation confirmationWindow = new Confirmation(finalMessage.toString(),
                                StringUtils.isNotBlank(messageWindowTitle) ? messageWindowTitle : translator.getMessage("validator.title_default"));

                if (StringUtils.isNotBlank(acceptButtonName)) {
                    confirmationWindow.setYesText(acceptButtonName);
                }
                
                if (StringUtils.isNotBlank(cancelButtonName)) {
                    confirmationWindow.setNoText(cancelButtonName);
                }
                
                // A given icon type must be the exact name of a ConfirmationMessageType constant,
                // otherwise valueOf throws IllegalArgumentException; a blank value gives QUESTION.
                confirmationWindow.setMessageType(StringUtils.isNotBlank(messageIconType) ? ConfirmationMessageType.valueOf(messageIconType) : ConfirmationMessageType.QUESTION);
    
                errors.addConfirmation(confirmationWindow);
        	} else {
        		// Without confirmation the same text is added as a plain validation error.
        		errors.add(finalMessage.toString());
        	}
        }
    }
    
    /**
     * Builds one verification request from the current process and activity ids of the form
     * context, the chosen mode and the row's conditions. The result's validity and message are
     * then read by validate. It is called once per row, so the mode is parsed again for each row.
     */
    private VerificationResult validateDocuments(String verificationMode, String[] documentClassName, Long[] documentCount, String[] conditionType, String[] fileNameRegExp,
                    ValidationContext validationContext, Translator translator) {
        VerificationDefinition verificationDefinition = new VerificationDefinition();
        verificationDefinition.setProcessId(validationContext.getProcessId());
        verificationDefinition.setActivityId(validationContext.getActivityId());
        verificationDefinition.setMode(establishMode(verificationMode, translator));
        List<VerificationCondition> verificationConditions = formVerificationConditions(documentClassName, documentCount, conditionType, fileNameRegExp, translator);
        verificationDefinition.setConditions(verificationConditions);

        return verifier.verifyDocuments(verificationDefinition);
    }

    /**
     * Produces one VerificationCondition per entry of documentClassName, taking the other arrays
     * at the same index.
     */
    private List<VerificationCondition> formVerificationConditions(String[] documentClassName, Long[] documentCount, String[] conditionType, String[] fileNameRegExp, Translator translator) {
        List<VerificationCondition> verificationConditions = new ArrayList<>();
        VerificationCondition verificationCondition;
        for (int i = 0; i < documentClassName.length; i++) {
            verificationCondition = new VerificationCondition();
            // A blank class name leaves the class unset on the condition.
            if (StringUtils.isNotBlank(documentClassName[i])) {
                verificationCondition.setDocumentClassName(documentClassName[i]);
            }
            // Count and operator are set together, and only when a count array is supplied.
            // intValue narrows the Long to int, so values beyond the int range wrap.
            if (documentCount != null) {
                verificationCondition.setDocumentCount(documentCount[i].intValue());
                verificationCondition.setConditionType(determineConditionType(conditionType[i], translator));
            }
            // A null element is treated as blank and leaves the pattern unset, but the array
            // itself must be non-null; validate always passes a one-element array.
            if (StringUtils.isNotBlank(fileNameRegExp[i])) {
                verificationCondition.setFileNameRegExp(fileNameRegExp[i]);
            }
            verificationConditions.add(verificationCondition);
        }

        return verificationConditions;
    }

    /**
     * Matching ignores case, so "Stage" gives a StageVerificationMode. Any other value throws,
     * with the translated message followed by the accepted names.
     */
    private VerificationMode establishMode(String verificationMode, Translator translator) {
        VerificationMode mode;
        if (verificationMode.equalsIgnoreCase("process")) {
            mode = new ProcessVerificationMode();
        } else if (verificationMode.equalsIgnoreCase("activity")) {
            mode = new ActivityVerificationMode();
        } else if (verificationMode.equalsIgnoreCase("stage")) {
            mode = new StageVerificationMode();
        } else {
            throw new IllegalArgumentException(translator.getMessage("validator.verify-documents.mode.error") + " process, activity, stage.");
        }

        return mode;
    }

    /**
     * Maps the operator symbol by exact match, for example "<=" to LECondition. A value with
     * surrounding spaces, such as " <=", is not trimmed and throws.
     */
    private ConditionType determineConditionType(String conditionType, Translator translator) {
        if (conditionType.equals("=")) {
            return new EQCondition();
        } else if (conditionType.equals("!=")) {
            return new NOTEQCondition();
        } else if (conditionType.equals("<")) {
            return new LTCondition();
        } else if (conditionType.equals("<=")) {
            return new LECondition();
        } else if (conditionType.equals(">")) {
            return new GTCondition();
        } else if (conditionType.equals(">=")) {
            return new GECondition();
        } else {
            throw new IllegalArgumentException(translator.getMessage("validator.verify-documents.operator.error") + " =, !=, <, <=, >, >=.");
        }
    }

    // @formatter:off
    private String getDocumentSuffix(Long count, Translator translator) {
        // Picks the plural form of the word for documents from the required count: 0 gives many, 1
        // gives one, 2 to 4 give few and anything else (5 and above, or negative) gives many. For
        // example, 3 gives few and 12 gives many. A null count fails on unboxing.
        if (count == 0) {
            return translator.getMessage("validator.verify-documents.suffix.many");
        } else if (count == 1) {
            return translator.getMessage("validator.verify-documents.suffix.one");
        } else if (count >= 2 && count <= 4) {
            return translator.getMessage("validator.verify-documents.suffix.few");
        } else {
            return translator.getMessage("validator.verify-documents.suffix.many");
        }
    }
    // @formatter:on

    // @formatter:off
    private String getOperatorText(String operator, Translator translator) {
        // Translates the same six symbols that determineConditionType accepts, this time into
        // readable phrases for the message text.
        String message;
        switch (operator) {
            case "=" :
                message = translator.getMessage("validator.verify-documents.operator.equal");
                break;
            case "!=" :
                message = translator.getMessage("validator.verify-documents.operator.not-equal");
                break;
            case "<" :
                message = translator.getMessage("validator.verify-documents.operator.less");
                break;
            case "<=" :
                message = translator.getMessage("validator.verify-documents.operator.less-equal");
                break;
            case ">" :
                message = translator.getMessage("validator.verify-documents.operator.greater");
                break;
            case ">=" :
                message = translator.getMessage("validator.verify-documents.operator.greater-equal");
                break;
            default:
                // Reached only if a symbol passed determineConditionType but is absent here, since
                // both accept the same set.
                throw new IllegalArgumentException(translator.getMessage("validator.verify-documents.operator.unknown") + operator);
        }
        return message;
    }
    // @formatter:on

    private int extractDocumentCount(String message, Translator translator) {
        // Recovers the actual document count from the verifier's message text rather than from a
        // field of the result. A null or empty message gives 0.
        if (message == null || message.isEmpty()) {
            return 0;
        }
        try {
            // The count is expected between the translated "attached" phrase plus a space and a
            // space followed by the singular suffix. Example with phrase P and suffix S: in "… P 3
            // S …", startIndex lands just after "P ", endIndex at " S", and the result is 3.
            String searchPhrase = translator.getMessage("validator.verify-documents.attached") + " ";
            int startIndex = message.indexOf(searchPhrase);
            // A message without the phrase gives 0, so a displayed current count of 0 can also
            // mean the count was not found.
            if (startIndex == -1) {
                return 0;
            }
            startIndex += searchPhrase.length();
            int endIndex = message.indexOf(" " + translator.getMessage("validator.verify-documents.suffix.one"), startIndex);
            // Also covers endIndex of -1 when the suffix text is missing after the phrase, and an
            // empty gap between the two.
            if (startIndex >= endIndex) {
                return 0;
            }
            
            String countStr = message.substring(startIndex, endIndex).trim();
            return Integer.parseInt(countStr);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return 0;
        }
    }

    // @formatter:off
    private String formatValidationItem(String documentClassName, 
                    Long documentCount, 
                    String conditionType, 
                    VerificationResult validationResult,
                    Translator translator) {
    // @formatter:on
        String suffix = getDocumentSuffix(documentCount, translator);
        // Builds one HTML list item: the class name in bold, the operator phrase, the required
        // count with its plural word, then the translated "current" label and the parsed actual
        // count. The plural word follows the required count, not the current one. Example: class
        // X, count 2, ">=" gives "X – {greater-equal} 2 {few} ({current}: n)".
        String operator = getOperatorText(conditionType, translator);
        int currentCount = extractDocumentCount(validationResult.getMessage(), translator);
        return String.format("<li>- <b>%s</b> &ndash; %s %d %s (%s: %d)</li>", documentClassName, operator, documentCount, suffix,
                        translator.getMessage("validator.verify-documents.current"), currentCount);
    }

}
