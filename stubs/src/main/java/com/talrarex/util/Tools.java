/* Stand-in for the workflow platform (see README): the platform's small helpers (users' real names, strings, e-mail
 * addresses, Base64, URL encoding, MIME types, archive file encryption, the defaults of a new process, documents
 * made from a template). */
package com.talrarex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.activation.MimetypesFileTypeMap;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;

public class Tools {

    /** The content types by file extension. */
    public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();

    static {
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/pdf pdf PDF\n"
                + "application/msword doc DOC\n"
                + "application/vnd.openxmlformats-officedocument.wordprocessingml.document docx DOCX\n"
                + "application/vnd.ms-excel xls XLS\n"
                + "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet xlsx XLSX\n"
                + "application/xhtml+xml xhtml XHTML\n"
                + "application/xml xml XML\n"
                + "text/plain txt TXT\n"
                + "text/html html htm\n"
                + "image/png png PNG\n"
                + "image/jpeg jpg jpeg JPG JPEG\n"
                + "application/zip zip ZIP\n");
    }

    /** The text URL-encoded in UTF-8. */
    public static String encodeJavaUTF8String(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }

    /** The user's first and last name, or null for an unknown user. */
    public static String GetRealUserName(String login) {
        java.util.List<String> names = new org.springframework.jdbc.core.JdbcTemplate(com.valdador.pwfl.database.DataSourceFactory.getDataSource())
                .queryForList("SELECT trim(coalesce(firstname, '') || ' ' || coalesce(lastname, '')) FROM usertable WHERE userid = ?",
                        String.class, login);
        return names.isEmpty() ? null : names.get(0);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String encodeStringBase64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** Java escapes of characters, "\\uXXXX" (also written "/uXXXX"), become the characters; the text is then URL-decoded. */
    public static String decodeJavaUTF8String(String value) {
        if (value == null) {
            return null;
        }
        java.util.regex.Matcher escape = java.util.regex.Pattern.compile("[\\\\/]u([0-9a-fA-F]{4})").matcher(value);
        StringBuffer decoded = new StringBuffer();
        while (escape.find()) {
            escape.appendReplacement(decoded, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
        }
        escape.appendTail(decoded);
        return decodeUTF8String(decoded.toString());
    }

    public static String decodeUTF8String(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static boolean isValidEmailAddres(String address) {
        return address != null && address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** The stand-in archive keeps its files unencrypted. */
    public static void EncryptFile(String fileId, String docClassId) {
    }

    /** The name a process is shown with (the stand-in has no translations of process names). */
    public static String getProcessName(String processName, String processDefId) {
        return processName;
    }

    /** The stand-in engine gives a new process its definition's initial values as it creates it. */
    public static void SetDefaultVariablesForCreateProcess(SharkTransaction st, String userName, WfProcess process, String processDefId,
            Package pack) {
    }

    /** Long or Double when the text is such a number (',' taken as the decimal point), else null. */
    public static Class<?> getStringNumericType(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim().replace(',', '.');
        if (trimmed.matches("-?\\d+")) {
            return Long.class;
        }
        return trimmed.matches("-?(\\d+\\.\\d*|\\.\\d+)") ? Double.class : null;
    }

    /**
     * Makes a PDF from a document template and stores it as a document of the class, attached to
     * the process (and activity) as the user, described by additionalParameter (by the template's
     * name when that is empty); returns the new file's id. The template (a file of
     * pm_doctemplates) is a report schema (see ReportParser) in which @variable@ also takes the
     * process variable; its fields read the data sources of additional and "process" (the process
     * variables).
     */
    public static Long AddDocumentFromXMLTemplate(SharkTransaction transaction, String processId, String activityId, String docClassId,
            String templateId, String additionalParameter, java.util.Map<String, java.util.Map<String, Object>> additional, String userName)
            throws Exception {
        return AddDocumentFromXMLTemplate(transaction, processId, activityId, docClassId, templateId, additionalParameter, additional, userName,
                false);
    }

    /** The same, the pages laid horizontally when asked. */
    public static Long AddDocumentFromXMLTemplate(SharkTransaction transaction, String processId, String activityId, String docClassId,
            String templateId, String additionalParameter, java.util.Map<String, java.util.Map<String, Object>> additional, String userName,
            boolean horizontal) throws Exception {
        com.talrarex.database.DocumentTemplateTable template = com.talrarex.database.hibernate.HibernateUtil.inTransaction(
                session -> (com.talrarex.database.DocumentTemplateTable) session.get(com.talrarex.database.DocumentTemplateTable.class,
                        Long.valueOf(templateId)));
        if (template == null) {
            throw new IllegalArgumentException("No document template " + templateId);
        }
        String schema = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(template.getTemplatePath())), StandardCharsets.UTF_8);
        java.util.Map<String, Object> variables = new java.util.HashMap<String, Object>(
                com.valdador.pwfl.util.ServiceFactory.getProcessService().getProcessContext(processId));
        for (java.util.Map.Entry<String, Object> variable : variables.entrySet()) {
            schema = schema.replace("@" + variable.getKey() + "@", variable.getValue() == null ? "" : variable.getValue().toString());
        }
        java.util.Map<String, java.util.Map<String, Object>> sources = new java.util.HashMap<String, java.util.Map<String, Object>>(additional);
        sources.put("process", variables);
        java.io.ByteArrayOutputStream pdf = new java.io.ByteArrayOutputStream();
        com.talrarex.util.PlusReportGenerator.ReportParsedData data = new com.talrarex.util.PlusReportGenerator.ReportParser()
                .parsePdfSchema(sources, schema);
        data.setHorizontal(horizontal);
        new com.talrarex.util.PlusReportGenerator.ReportGenerator().createRaport(data, pdf);
        return com.talrarex.database.hibernate.HibernateUtil.inTransaction(session -> {
            com.valdador.pwfl.archive.util.DocumentDefinition definition = new com.valdador.pwfl.archive.util.DocumentDefinition();
            definition.setDocumentClassId(Long.valueOf(docClassId));
            definition.setFileName(template.getName() + ".pdf");
            definition.setDescription(additionalParameter == null || additionalParameter.isEmpty() ? template.getName() : additionalParameter);
            definition.setUserName(userName);
            definition.setInputStream(new java.io.ByteArrayInputStream(pdf.toByteArray()));
            com.valdador.pwfl.archive.DocumentService documents = com.valdador.pwfl.util.ServiceFactory.getDocumentService();
            com.valdador.pwfl.archive.WfDocument document = documents.addDocument(definition);
            documents.attachDocumentToProcess(document, userName, processId, activityId);
            return document.getFile().getId();
        });
    }
}
