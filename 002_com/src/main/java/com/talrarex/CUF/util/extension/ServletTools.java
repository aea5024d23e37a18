package com.talrarex.CUF.util.extension;

import com.talrarex.util.Tools;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Generated;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletTools { 
    @Generated
    private static final Logger log = LoggerFactory.getLogger(ServletTools.class);
    
    private static String serverAddress;
    private static int serverPort;
    private static String contextPath; 
    public static final String CONTENT_DISPOSITION = "Content-disposition";
    public static final String FORM_DATA = "form-data";
    public static final String ATTACHMENT = "attachment";
    
    public static Map<String, Object> getParametersFromMultiPart(HttpServletRequest req) throws ServletException, IOException {
        Map<String, Object> params = new HashMap<>();
        for( Part part : req.getParts() ) {
            if (isFormField(part)) {
                params.put(getFieldName(part), IOUtils.toString(part.getInputStream(), "UTF-8"));
            } else {
                String filePath = getFileName(part.getHeader(CONTENT_DISPOSITION.toLowerCase(Locale.ENGLISH)));
                if (Tools.isNullOrEmpty(filePath)) {
                    throw new IllegalArgumentException("Nie wybrano pliku");
                }
                String fileName = FilenameUtils.getName(filePath);
                ServletFile f = new ServletFile(fileName, part.getInputStream());
                params.put(getFieldName(part), f);
            }
            req.setAttribute(getFieldName(part), params.get(getFieldName(part)));
        }
        
        return params;
    }
    
    public static boolean isFormField(Part part) {
        return getFileName(part.getHeader(CONTENT_DISPOSITION.toLowerCase(Locale.ENGLISH))) == null;
    }
    public static String getContextPath() { 
        return contextPath; 
    }
    public static void setContextPath(String contextPath) { 
        ServletTools.contextPath = contextPath; 
    }
    
    public static String getFieldName(Part part) {
        return getFieldName(part.getHeader(CONTENT_DISPOSITION.toLowerCase()));
    }

    private static String getFieldName(final String contentDisposition) {
        if (StringUtils.isBlank(contentDisposition)) {
            return null;
        }

        final String contentDispositionValue = contentDisposition.toLowerCase();

        if (contentDispositionValue.startsWith(FORM_DATA)) {
            return extractParameter("name", contentDisposition);
        }
        return null;
    }

    private static String getFileName(final String contentDisposition) {
        if (StringUtils.isBlank(contentDisposition)) {
            return null;
        }

        final String contentDispositionValue = contentDisposition.toLowerCase();

        if (!contentDispositionValue.startsWith(FORM_DATA) && !contentDispositionValue.startsWith(ATTACHMENT)) {
            return null;
        }

        return extractParameter("filename", contentDisposition);
    }

    private static String extractParameter(final String name, final String input) {
        final String pattern = name + "=\"([^\"]+)\"";
        final Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = regex.matcher(input);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }
}
