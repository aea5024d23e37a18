/* Stand-in for the workflow platform (see README): the encoding an XML stream declares (UTF-8 when it declares none);
 * the stream must support mark/reset and is left at its start. */
package com.valdador.pwfl.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileEncodingUtils {

    private static final Pattern DECLARATION = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']");

    public static Charset detectXmlEncoding(InputStream in) throws IOException {
        in.mark(1024);
        byte[] head = new byte[1024];
        int read = in.read(head);
        in.reset();
        Matcher matcher = DECLARATION.matcher(new String(head, 0, Math.max(read, 0), StandardCharsets.ISO_8859_1));
        return matcher.find() ? Charset.forName(matcher.group(1)) : StandardCharsets.UTF_8;
    }
}
