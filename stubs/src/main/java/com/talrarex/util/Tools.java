/* Stand-in for the workflow platform (see README): the platform's small helpers (strings, e-mail
 * addresses, Base64, URL encoding, MIME types, archive file encryption, the defaults of a new process). */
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

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String encodeStringBase64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** A URL-encoded (UTF-8) text as sent by the forms' scripts. */
    public static String decodeJavaUTF8String(String value) {
        return decodeUTF8String(value);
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
}
