package com.talrarex.CUF.util.extension.DocTemplates2Pdf.workflow;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.exception.InvalidTemplateException;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variables in templates (text between two markers, e.g. @customer@) and the archive wrappers of
 * PrepeareDoc.
 */
public class WorkflowUtils {
    private static final Logger log = LoggerFactory.getLogger(WorkflowUtils.class);

    /** Optional parameters of the archive wrappers. */
    public static final String OPT_VARIABLES_MARKER = "variablesMarker";
    public static final String OPT_WHICH_TABLES = "whichTables";
    public static final String OPT_WHICH_HEADERS = "whichHeaders";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Puts the values of the mappings in place of their variables in the XML of a part. Variables
     * split by Word into several runs are merged first. Values are escaped for XML; a variable
     * without a mapping stays as it is, one mapped to null becomes empty.
     */
    public static String replaceVariablesInTemplate(String sTemplate, Map<String, Object> mMappings, String sVariablesMarker) {
        if (mMappings == null || mMappings.isEmpty()) {
            return sTemplate;
        }
        String template = mergeVariablesTextNodes(sTemplate, sVariablesMarker, mMappings);
        for (Map.Entry<String, Object> mapping : mMappings.entrySet()) {
            String variable = sVariablesMarker + mapping.getKey() + sVariablesMarker;
            if (template.contains(variable)) {
                template = template.replace(variable, escapeXml(toText(mapping.getValue())));
            }
        }
        return template;
    }

    /**
     * Joins a variable that Word split into several runs, e.g.
     * {@code @cus</w:t></w:r><w:r><w:t>tomer@} becomes {@code @customer@}. Only spans within one
     * paragraph whose text is the name of one of the variables are joined, so a lone marker in the
     * text (an e-mail address) leaves the XML as it is.
     */
    public static String mergeVariablesTextNodes(String sTemplate, String sVariablesMarker, Map<String, Object> mVariables) {
        StringBuilder merged = new StringBuilder(sTemplate);
        int start = merged.indexOf(sVariablesMarker);
        while (start >= 0) {
            int end = merged.indexOf(sVariablesMarker, start + sVariablesMarker.length());
            if (end < 0) {
                break;
            }
            String span = merged.substring(start + sVariablesMarker.length(), end);
            if (span.indexOf('<') >= 0 && !span.contains("</w:p>")) {
                String name = span.replaceAll("<[^>]*>", "");
                if (mVariables.containsKey(name)) {
                    merged.replace(start + sVariablesMarker.length(), end, name);
                    end = start + sVariablesMarker.length() + name.length();
                }
            }
            String name = merged.substring(start + sVariablesMarker.length(), end);
            // After a whole variable the next search starts past its closing marker; otherwise the
            // closing marker may open the next variable.
            start = mVariables.containsKey(name) ? merged.indexOf(sVariablesMarker, end + sVariablesMarker.length())
                    : end;
        }
        return merged.toString();
    }

    /**
     * Fills the variables of a part (a header or a footer) and sets the filled content back on it.
     */
    public static void replaceVariablesAndSave(JaxbXmlPart<?> part, Map<String, Object> mMappings, String sVariablesMarker) {
        try {
            String xml = XmlUtils.marshaltoString(part.getJaxbElement(), true);
            String filled = replaceVariablesInTemplate(xml, mMappings, sVariablesMarker);
            if (!filled.equals(xml)) {
                setJaxbElement(part, XmlUtils.unmarshalString(filled));
            }
        } catch (Exception e) {
            throw new InvalidTemplateException("Cannot fill the variables of " + part.getPartName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> void setJaxbElement(JaxbXmlPart<E> part, Object element) {
        part.setJaxbElement((E) element);
    }

    /**
     * A value as the text that replaces its variable: dates as yyyy-MM-dd, arrays and collections
     * as their elements separated by ", ", null as "".
     */
    public static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        List<Object> elements = elements(value);
        if (elements != null) {
            List<String> texts = new ArrayList<String>();
            for (Object element : elements) {
                texts.add(toText(element));
            }
            return String.join(", ", texts);
        }
        return value.toString();
    }

    /** The elements of an array or a collection, or null for any other value. */
    public static List<Object> elements(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> elements = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++) {
                elements.add(Array.get(value, i));
            }
            return elements;
        }
        return null;
    }

    public static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * A PDF from the template filled with the mappings and tables, stored in the archive.
     *
     * @return the id of the archived file, or null when the document could not be made
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, HashMap<String, String> hmMappings,
            List<Map<String, String>> lTables, Map<String, Object> mOptionalParameters) {
        return createDocAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, lTables, mOptionalParameters, true);
    }

    /**
     * A PDF or DOCX from the template filled with the mappings and tables, stored in the archive.
     *
     * @return the id of the archived file, or null when the document could not be made
     */
    public static Long createDocAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, HashMap<String, String> hmMappings,
            List<Map<String, String>> lTables, Map<String, Object> mOptionalParameters, boolean pdf) {
        Map<String, Object> mappings = hmMappings == null ? new HashMap<String, Object>() : new HashMap<String, Object>(hmMappings);
        return saveInArchive(sInputFilePathOldDocx, sOutputDocClassName, mappings, lTables, null, mOptionalParameters, pdf);
    }

    /**
     * A PDF from the template filled with the variables of the process, stored in the archive.
     *
     * @return the id of the archived file, or null when the document could not be made
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, String sProcessId,
            Map<String, Object> mOptionalParameters) {
        Map<String, Object> mappings = ServiceFactory.getProcessService().getProcessContext(sProcessId);
        return saveInArchive(sInputFilePathOldDocx, sOutputDocClassName, mappings, null, sProcessId, mOptionalParameters, true);
    }

    /**
     * A PDF from the template filled with the mappings (usually the process's variables), stored in
     * the archive.
     *
     * @return the id of the archived file, or null when the document could not be made
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, Map<String, Object> mMappings,
            String sProcessId, Map<String, Object> mOptionalParameters) {
        return saveInArchive(sInputFilePathOldDocx, sOutputDocClassName, mMappings, null, sProcessId, mOptionalParameters, true);
    }

    /**
     * Generates into a temporary file and stores it, as admin, in the class under the template's
     * name with the output's extension (e.g. offer.docx gives offer.pdf). The optional parameters
     * give the variables marker (default PrepeareDoc.VARIABLE_MARKER) and the table and header
     * flags. The document is not attached to the process: the callers do that.
     */
    @SuppressWarnings("unchecked")
    private static Long saveInArchive(String templatePath, String docClassName, Map<String, Object> mappings,
            List<Map<String, String>> tables, String processId, Map<String, Object> options, boolean pdf) {
        Map<String, Object> opts = options == null ? new HashMap<String, Object>() : options;
        String marker = opts.get(OPT_VARIABLES_MARKER) == null ? PrepeareDoc.VARIABLE_MARKER : opts.get(OPT_VARIABLES_MARKER).toString();
        File output = null;
        try {
            output = File.createTempFile("doc", pdf ? ".pdf" : ".docx");
            File document = PrepeareDoc.prepareDocument(templatePath, output.getAbsolutePath(), mappings, tables, marker, processId,
                    (List<Boolean>) opts.get(OPT_WHICH_TABLES), (List<Boolean>) opts.get(OPT_WHICH_HEADERS), pdf);
            if (document == null) {
                log.error("Document from template " + templatePath + " was not generated");
                return null;
            }
            DocumentClass documentClass = ServiceFactory.getDocumentClassService().getDocumentClass(docClassName);
            if (documentClass == null) {
                log.error("No document class " + docClassName);
                return null;
            }
            try (InputStream input = new FileInputStream(document)) {
                DocumentDefinition definition = new DocumentDefinition();
                definition.setDocumentClassId(documentClass.getId());
                definition.setFileName(FilenameUtils.getBaseName(templatePath) + (pdf ? ".pdf" : ".docx"));
                definition.setUserName("admin");
                definition.setInputStream(input);
                WfDocument archived = ServiceFactory.getDocumentService().addDocument(definition);
                return archived.getFile().getId();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        } finally {
            FileUtils.deleteQuietly(output);
        }
    }
}
