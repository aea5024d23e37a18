/*
 * Form validator that decides whether the record described by a form must be added, updated or
 * left as it is, and for the first two cases hands a confirmation window back through
 * ValidationErrors.invokeCallback. validate first runs the query named by the base name with
 * suffix _EXIST. Only when that returns rows does it run the same base name with _EQUAL. The
 * result chooses the _INSERT or _UPDATE query placed in the window. The class also registers a
 * validator script for the callback. The decision follows the same three-way pattern as the check
 * endpoint of DataFromDBController, but here all query ids are derived from one base name.
 */
package com.valdador.cuf.common.db.validators;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.cuf.common.db.schemas.AddEditWindow;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.annotation.ValidatorsScript;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;

import org.springframework.beans.factory.annotation.Autowired;

@Validator
@ValidatorsScript("scripts/validators/add-edit-window-callback.js")
public class AddEditDataValidator {

    @Autowired
    DBSynchronizingService dbeService;

    @Define
    public void definition(ValidatorDefinitionBuilder builder) {
        builder
                .id("add-edit-data-validator")
                .name("validator.add-edit-data-validator.name")
                .description("validator.add-edit-data-validator.desc")
                .category(Categories.GENERAL)
                .icon(SilkIconPack.SCRIPT)
                .parameter().id("dbName")
                .name("validator.add-edit-data-validator.dbName.name")
                .description("validator.add-edit-data-validator.dbName.desc")
                .type(Types.STRING)
                .create()
                .parameter().id("queryName")
                .name("validator.add-edit-data-validator.queryName.name")
                .description("validator.add-edit-data-validator.queryName.desc")
                .type(Types.STRING)
                .create()
                .parameter().id("existQueryParams")
                .name("validator.add-edit-data-validator.existQueryParams.name")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter().id("existQueryParamsTypes")
                .name("validator.add-edit-data-validator.paramsTypes.name")
                .description("validator.add-edit-data-validator.paramsTypes.desc")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter().id("equalQueryParams")
                .name("validator.add-edit-data-validator.equalQueryParams.name")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter().id("equalQueryParamsTypes")
                .name("validator.add-edit-data-validator.paramsTypes.name")
                .description("validator.add-edit-data-validator.paramsTypes.desc")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter().id("addQueryParams")
                .name("validator.add-edit-data-validator.addQueryParams.name")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter().id("addQueryParamsTypes")
                .name("validator.add-edit-data-validator.paramsTypes.name")
                .description("validator.add-edit-data-validator.paramsTypes.desc")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter().id("updateQueryParams")
                .name("validator.add-edit-data-validator.updateQueryParams.name")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter().id("updateQueryParamsTypes")
                .name("validator.add-edit-data-validator.paramsTypes.name")
                .description("validator.add-edit-data-validator.paramsTypes.desc")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter().id("windowName")
                .name("validator.add-edit-data-validator.windowName.name")
                .description("validator.add-edit-data-validator.windowName.desc")
                .type(Types.STRING)
                .create()
                .parameter().id("addQuestion")
                .name("validator.add-edit-data-validator.addQuestion.name")
                .description("validator.add-edit-data-validator.addQuestion.desc")
                .type(Types.STRING)
                .create()
                .parameter().id("updateQuestion")
                .name("validator.add-edit-data-validator.updateQuestion.name")
                .description("validator.add-edit-data-validator.updateQuestion.desc")
                .type(Types.STRING)
                .create()
                .parameter().id("addButtonText")
                .name("validator.add-edit-data-validator.addButtonText.name")
                .type(Types.STRING)
                .defaultValue("Dodaj")
                .create()
                .parameter().id("updateButtonText")
                .name("validator.add-edit-data-validator.updateButtonText.name")
                .type(Types.STRING)
                .defaultValue("Aktualizuj dane")
                .create()
                .parameter().id("forwardButtonText")
                .name("validator.add-edit-data-validator.forwardButtonText.name")
                .type(Types.STRING)
                .defaultValue("Przejdź dalej")
                .create()
                .parameter().id("cancelButtonText")
                .name("validator.add-edit-data-validator.cancelButtonText.name")
                .type(Types.STRING)
                .defaultValue("Wróć do formularza")
                .create()
        ;
    }

    /**
     * There are three outcomes: no rows from _EXIST give an insert window, rows from _EXIST but
     * none from _EQUAL give an update window, and rows from both leave errors untouched. For
     * queryName CLIENT, the queries run are CLIENT_EXIST and CLIENT_EQUAL, and the window names
     * CLIENT_INSERT or CLIENT_UPDATE. windowName and the forward and cancel texts are shared by
     * both windows.
     */
    public void validate(
            @Param String dbName,
            @Param String queryName,
            @Param String[] existQueryParams,
            @Param String[] existQueryParamsTypes,
            @Param String[] equalQueryParams,
            @Param String[] equalQueryParamsTypes,
            @Param String[] addQueryParams,
            @Param String[] addQueryParamsTypes,
            @Param String[] updateQueryParams,
            @Param String[] updateQueryParamsTypes,
            @Param String windowName,
            @Param String addQuestion,
            @Param String updateQuestion,
            @Param String addButtonText,
            @Param String updateButtonText,
            @Param String forwardButtonText,
            @Param String cancelButtonText,
            ValidationErrors errors, ValidationContext validationContext, Translator translator
    ) {
        // Only the exist and equal arrays are converted to typed objects, because only those
        // queries run in this method. The add and update arrays are put into the window as
        // strings, together with their type names, without conversion.
        Object[] existParams = DataConverter.convertObjects(existQueryParams, existQueryParamsTypes);
        ListMultimap<String, Object> existResults = dbeService.getRecordsReturnedByQuery(dbName, queryName + "_EXIST", existParams);
        // An empty exist result selects the add side: the insert query, the add parameter arrays,
        // the add question and the add button text.
        if (existResults.isEmpty()) {
            // DODAWANIE
            AddEditWindow window = AddEditWindow.builder()
                    .dbName(dbName)
                    .query(queryName + "_INSERT")
                    .queryParams(addQueryParams)
                    .queryParamsTypes(addQueryParamsTypes)
                    .windowName(windowName)
                    .question(addQuestion)
                    .mainButtonName(addButtonText)
                    .forwardButtonName(forwardButtonText)
                    .cancelButtonName(cancelButtonText)
                    .build();
            // No error message is added in this branch; the window object passed to the callback
            // is the only thing recorded in errors.
            errors.invokeCallback(window);
        } else {
            // The equal query runs only after exist has found rows, so when no record matches,
            // just one query is run.
            Object[] equalParams = DataConverter.convertObjects(equalQueryParams, equalQueryParamsTypes);
            ListMultimap<String, Object> equalResults = dbeService.getRecordsReturnedByQuery(dbName, queryName + "_EQUAL", equalParams);
            // Rows from exist but none from equal select the update side, built the same way as
            // the insert window but with update values. When equal returns rows as well, the
            // method ends with no callback.
            if (equalResults.isEmpty()) {
                // AKTUALIZACJA
                AddEditWindow window = AddEditWindow.builder()
                        .dbName(dbName)
                        .query(queryName + "_UPDATE")
                        .queryParams(updateQueryParams)
                        .queryParamsTypes(updateQueryParamsTypes)
                        .windowName(windowName)
                        .question(updateQuestion)
                        .mainButtonName(updateButtonText)
                        .forwardButtonName(forwardButtonText)
                        .cancelButtonName(cancelButtonText)
                        .build();
                errors.invokeCallback(window);
            }
        }
    }
}
