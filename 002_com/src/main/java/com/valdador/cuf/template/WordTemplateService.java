/*
 * Fills a named document template with a process's or activity's context and writes the result to
 * a file as PDF or DOCX. The four public generate overloads all lead into the private generate,
 * which looks up the template, loads the context, merges any extra mappings and hands everything
 * to PrepeareDoc. generateAndAttach writes to a temporary file, archives it through
 * WordTemplateUtil and then deletes that file. generateDocumentUUID instead keeps a PDF in a
 * shared map under a random id, which getTemporaryDocument later reads back.
 */
package com.valdador.cuf.template;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.cuf.util.TemporaryFile;
import com.valdador.cuf.util.template.WordTemplateUtil;
import com.valdador.cuf.web.dto.template.DocumentInfo;
import com.valdador.cuf.web.dto.template.WordTemplateForm;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.NoResultException;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Provides(WordTemplateService.class)
public class WordTemplateService {

    public static enum OutputFormat {
        PDF, DOCX
    }

    public static enum DocumentOwner {
        Administrator, LoggedUser
    }

    @Autowired
    private ProcessService processService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private DocumentTemplateService templateService;

    /**
     * Shared by all callers of this singleton service, hence the concurrent map; this class only
     * ever adds entries to it, in generateDocumentUUID.
     */
    private final Map<String, File> temporaryDocuments = new ConcurrentHashMap<>();

    private void generate(File output, String templateName, String processId, String activityId, Map<String, Object> mappings,
            OutputFormat format) throws NoResultException {
        DocumentTemplateTable template = templateService.getByName(templateName);
        // A null lookup result becomes an IllegalArgumentException naming the template.
        if (template == null) {
            throw new IllegalArgumentException("Document template with name [" + templateName + "] not found");
        }
        String templatePath = template.getTemplatePath();
        String outputPath = output.getAbsolutePath();
        Map<String, Object> context = null;
        // A non-null activityId selects the activity's context; otherwise the whole process
        // context is used.
        if (activityId != null) {
            context = activityService.getActivityContext(processId, activityId);
        } else {
            context = processService.getProcessContext(processId);
        }
        // Mappings are applied after the context is loaded, so a mapping key that already exists
        // replaces the context value, e.g. a mapping "name" -> "X" overrides the context's "name".
        if (mappings != null && !mappings.isEmpty()) {
            context.putAll(mappings);
        }
        // The last argument is true only for PDF, so DOCX output passes false.
        PrepeareDoc.prepareDocument(
                templatePath,
                outputPath,
                context, // process/activity context
                null,
                "@",
                processId,
                null,
                null,
                format == OutputFormat.PDF);
    }

    public void generateForProcess(File output, String templateName, String processId, OutputFormat format) {
        generate(output, templateName, processId, null, null, format);
    }

    public void generateForProcess(File output, String templateName, String processId, Map<String, Object> mappings,
            OutputFormat format) {
        generate(output, templateName, processId, null, mappings, format);
    }

    public void generateForActivity(File output, String templateName, String processId, String activityId, OutputFormat format) {
        generate(output, templateName, processId, activityId, null, format);
    }

    public void generateForActivity(File output, String templateName, String processId, String activityId,
            Map<String, Object> mappings, OutputFormat format) {
        generate(output, templateName, processId, activityId, mappings, format);
    }

    /**
     * The document is always filled from the process context; the activity id from the form is
     * used only when archiving. The returned DocumentInfo carries only the archived file's id.
     */
    public DocumentInfo generateAndAttach(WordTemplateForm config) throws Exception {
        DocumentInfo doc = new DocumentInfo();
        File document = TemporaryFile.create();
        try {
            generateForProcess(document, config.getTemplate(), config.getProcessId(), config.getMappings(), config.getFormat());
            WfDocument wfDoc = WordTemplateUtil.archiveAndAttachToProcess(document, config.getProcessId(), config.getActivityId(),
                    config.getDocumentClass(), config.getTemplate(), config.getFormat(), config.isAttachToProcess(),
                    config.isNewVersion(), config.getDocumentName());
            doc.setId(wfDoc.getFile().getId());
        } finally {
            // The temporary file is deleted whether generation and archiving succeed or throw, so
            // a failed request leaves no file behind.
            FileUtils.deleteQuietly(document);
        }
        return doc;
    }

    /**
     * Generates a PDF preview of the template for the process and keeps it until the server stops;
     * returns the id to read it with.
     */
    public String generateDocumentUUID(WordTemplateForm config) throws IOException {
        File document = TemporaryFile.create();
        // The file is removed when the JVM exits normally, which is why the preview lasts only
        // until the server stops.
        document.deleteOnExit();
        generateForProcess(document, config.getTemplate(), config.getProcessId(), config.getMappings(), OutputFormat.PDF);
        String uuid = UUID.randomUUID().toString();
        // Registered only after generation returns, so a failed generation throws before any id is
        // created.
        temporaryDocuments.put(uuid, document);
        return uuid;
    }

    /** The preview generated under the id. */
    public InputStream getTemporaryDocument(String uuid) throws IOException {
        File document = temporaryDocuments.get(uuid);
        if (document == null) {
            throw new FileNotFoundException("No generated document " + uuid);
        }
        // The caller owns the returned stream and must close it; the map entry stays, so the same
        // id can be read again.
        return new FileInputStream(document);
    }
}
