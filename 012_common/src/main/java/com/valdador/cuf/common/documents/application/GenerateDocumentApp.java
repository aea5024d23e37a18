/*
 * Registers a workflow application that fills a Word template and passes the result to
 * WordTemplateService. definition declares eight optional parameters whose ids match the @Param
 * arguments of execute. execute copies those parameters, plus the process and activity ids from
 * the context, into one WordTemplateForm. It converts the paired mapping arrays with getMappings
 * and then makes a single generateAndAttach call. Any failure on the way is logged and rethrown,
 * so the workflow step fails instead of continuing without a document.
 */
package com.valdador.cuf.common.documents.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.cuf.web.dto.template.WordTemplateForm;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Application
public class GenerateDocumentApp {

    private static final Logger log = LoggerFactory.getLogger(GenerateDocumentApp.class);

    @Autowired
    private WordTemplateService wordTemplateService;


    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        // format defaults to "PDF" and must exactly name a WordTemplateService.OutputFormat
        // constant, because execute converts it with valueOf. attachToProcess and newVersion
        // default to false. mappingsIds and mappingsValues are parallel arrays that getMappings
        // pairs by position.
        builder
                .id("generate-document-app")
                .name("application.generate-document.name")
                .description("application.generate-document.desc")
                .category(Categories.DOCUMENTS)
                .icon(SilkIconPack.PACKAGE)
                .parameter()
                    .id("format")
                    .optional()
                    .name("generate-document.format.name")
                    .description("generate-document.format.desc")
                    .defaultValue("PDF")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("documentClass")
                    .optional()
                    .name("generate-document.documentClass.name")
                    .description("generate-document.documentClass.desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("template")
                    .optional()
                    .name("generate-document.template.name")
                    .description("generate-document.template.desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("attachToProcess")
                    .optional()
                    .name("generate-document.attach-to-process.name")
                    .description("generate-document.attach-to-process.desc")
                    .defaultValue(false)
                    .type(Types.BOOLEAN)
                    .create()
                .parameter()
                    .id("newVersion")
                    .optional()
                    .name("generate-document.new-version.name")
                    .description("generate-document.new-version.desc")
                    .defaultValue(false)
                    .type(Types.BOOLEAN)
                    .create()
                .parameter()
                    .id("documentName")
                    .optional()
                    .name("generate-document.document-name.name")
                    .description("generate-document.document-name.desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("mappingsIds")
                    .name("generate-document.mappings-ids.name")
                    .description("generate-document.mappings-ids.desc")
                    .type(Types.STRING_ARRAY)
                    .optional()
                    .create()
                .parameter()
                    .id("mappingsValues")
                    .optional()
                    .name("generate-document.mappings-values.name")
                    .description("generate-document.mappings-values.desc")
                    .type(Types.STRING_ARRAY)
                    .create();
    }

    public void execute(ApplicationContext context,
            @Param String format,
            @Param String documentClass,
            @Param String template,
            @Param Boolean attachToProcess,
            @Param Boolean newVersion,
            @Param String documentName,
            @Param String[] mappingsIds,
            @Param String[] mappingsValues,
            Translator translator) throws Exception {
        try {
            log.debug("Tworzę konfigurację dokumentu.");
            WordTemplateForm config = new WordTemplateForm();
            config.setActivityId(context.getActivityId());
            config.setDocumentClass(documentClass);
            config.setAttachToProcess(attachToProcess);
            config.setProcessId(context.getProcessId());
            config.setTemplate(template);
            // Enum.valueOf is case-sensitive, so "pdf" throws IllegalArgumentException and null
            // throws NullPointerException; either one ends in the catch below before anything is
            // generated.
            config.setFormat(WordTemplateService.OutputFormat.valueOf(format));
            config.setNewVersion(newVersion);
            // The mappings are built before the service call, so a key/value count mismatch aborts
            // the step before generateAndAttach is reached.
            Map<String, Object> mappings = getMappings(mappingsIds, mappingsValues);
            config.setMappings(mappings);
            config.setDocumentName(documentName);
            wordTemplateService.generateAndAttach(config);
        } catch (Exception e){
            // Logs the message with its stack trace and rethrows the same exception object, so the
            // caller still sees the original exception type.
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Pairs ids and values by index: ids [a, b] with values [x, y] give {a=x, b=y}. If either
     * array is null, the result is an empty map rather than null. A repeated id keeps the value
     * from its last position, because HashMap.put overwrites the earlier entry.
     */
    private Map<String, Object> getMappings(String[] mappingsIds, String[] mappingsValues) throws IllegalArgumentException{
        Map<String, Object> mappings = new HashMap<>();
        if (mappingsIds != null && mappingsValues != null) {
            log.debug("Ustawiam mappingi.");
            // The lengths must match exactly: ids [a, b] with values [x] throw here instead of
            // silently dropping b.
            if (mappingsIds.length != mappingsValues.length) {
                throw new IllegalArgumentException("Liczba kluczy mappingów nie jest równa liczbie wartości mappingów! ");
            }
            for (int i = 0; i < mappingsIds.length; i++) {
                // The values stay Strings even though the map is typed with Object values.
                mappings.put(mappingsIds[i], mappingsValues[i]);
            }
        }
        return mappings;
    }
}
