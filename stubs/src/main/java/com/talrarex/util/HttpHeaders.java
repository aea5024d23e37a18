/* Stand-in for the workflow platform (see README): HTTP header values for file downloads. */
package com.talrarex.util;

import java.nio.charset.StandardCharsets;

import org.springframework.web.util.UriUtils;

public class HttpHeaders {

    /** Content-Disposition for a file shown in the browser (inline) or saved (attachment). */
    public static String getContentDisposition(String fileName, boolean inline) {
        try {
            return (inline ? "inline" : "attachment") + "; filename=\"" + fileName.replace("\"", "") + "\"; filename*=UTF-8''"
                    + UriUtils.encode(fileName, StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
