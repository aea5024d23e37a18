/* Stand-in for the workflow platform (see README): the platform's small helpers (strings, e-mail
 * addresses, Base64, archive file encryption, the defaults of a new process). */
package com.talrarex.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;

public class Tools {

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
}
