/*
 * Serves HTTP endpoints under /cuf/template/word that turn templates into documents through
 * WordTemplateService. generate cleans the requested document name and hands the form to the
 * service, returning the DocumentInfo it builds. generateDocumentUUID returns the service's string
 * result for a form, and preview streams the temporary document stored under a given uuid back as
 * an inline PDF. download renders into a temporary file, optionally archives it or attaches it to
 * a process, sends it as an attachment and then deletes the file.
 */
package com.valdador.cuf.web.controller.template;

import com.talrarex.util.HttpHeaders;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.cuf.util.TemporaryFile;
import com.valdador.cuf.util.template.WordTemplateUtil;
import com.valdador.cuf.web.dto.template.DocumentInfo;
import com.valdador.cuf.web.dto.template.WordTemplateForm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/cuf/template/word")
public class WordTemplateController {

    /**
     * Injected service that does all template rendering and temporary-document lookup; the
     * controller only prepares input and writes responses.
     */
    @Autowired
    private WordTemplateService wordTemplateService;

    @ResponseBody
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public DocumentInfo generate(WordTemplateForm config) throws Exception {
        // The name is cleaned before the service sees it, so path and drive separators never reach
        // generation or archiving.
        config.setDocumentName(normalizeDocumentName(config.getDocumentName()));
        return wordTemplateService.generateAndAttach(config);
    }

    @ResponseBody
    @RequestMapping(value = "/generate-document-uuid", method = RequestMethod.POST)
    public String generateDocumentUUID(WordTemplateForm config) throws IOException {
        return wordTemplateService.generateDocumentUUID(config);
    }

    @RequestMapping(value = "/preview/{uuid}", method = RequestMethod.GET)
    public void preview(@PathVariable String uuid, HttpServletResponse response) throws IOException {
        // Try-with-resources closes the stream once the body is written, including when writing
        // fails.
        try (InputStream bufferedInputStream = new BufferedInputStream(wordTemplateService.getTemporaryDocument(uuid))) {

            // The download name is always "dokument.pdf", whatever uuid was asked for.
            response.setHeader("Content-Disposition", HttpHeaders.getContentDisposition("dokument.pdf", true));
            response.setHeader("Cache-Control", "no-cache, must-revalidate, max-age=0");
            response.setContentLength(bufferedInputStream.available());
            response.setContentType("application/pdf");

            ServletOutputStream servletOutputStream = response.getOutputStream();
            // The whole document is read into memory before it is written out.
            IOUtils.write(IOUtils.toByteArray(bufferedInputStream), servletOutputStream);
            servletOutputStream.flush();
        }
    }

    @ResponseBody
    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public void download(WordTemplateForm config, HttpServletResponse response) throws Exception {
        // Created before the try block, so a failure here leaves nothing to delete.
        File document = TemporaryFile.create(config.getTemplate(), "");
        try {
            String documentName = normalizeDocumentName(config.getDocumentName());
            generateDocument(document, config);
            // Either flag triggers the helper, which also receives isAttachToProcess to tell the
            // two cases apart.
            if (config.isAttachToArchive() || config.isAttachToProcess()) {
                WordTemplateUtil.archiveAndAttachToProcess(document, config.getProcessId(), config.getActivityId(),
                        config.getDocumentClass(), config.getTemplate(), config.getFormat(),
                        config.isAttachToProcess(), config.isNewVersion(), documentName,
                        config.getDescription(), config.getIndexes());
            }
            // With no usable name the helper builds one from process, template and format;
            // otherwise, for example, name "Report" and a format printing as "PDF" give
            // "Report.pdf".
            String fileName = StringUtils.isBlank(documentName) ?
                    WordTemplateUtil.getFileName(config.getProcessId(), config.getTemplate(), config.getFormat()) :
                    documentName + "." + config.getFormat().toString().toLowerCase();
            writeFile(document, fileName, response);
        } finally {
            // Runs on success and failure alike, so generated files never stay on disk.
            FileUtils.deleteQuietly(document);
        }
    }

    private void generateDocument(File document, WordTemplateForm config) {
        wordTemplateService.generateForProcess(document, config.getTemplate(), config.getProcessId(),
                config.getMappings(), config.getFormat());
    }

    /**
     * Replaces slashes, backslashes and colons with underscores, for example "a/b:c" becomes
     * "a_b_c"; null passes through unchanged.
     */
    private static String normalizeDocumentName(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("/", "_").replaceAll("\\\\", "_").replace(":", "_");
    }

    private void writeFile(File file, String name, HttpServletResponse response) throws Exception {
        FileInputStream input = new FileInputStream(file);
        try {
            // Quotes, backslashes, CR and LF become underscores so the name cannot end the quoted
            // header value early, for example "a\"b" becomes "a_b".
            String headerName = name.replaceAll("[\"\\\\\\r\\n]", "_");
            response.setContentLength((int) file.length());
            response.setHeader("Content-Disposition", "attachment; filename=\"" + headerName + "\"");
            IOUtils.copy(input, response.getOutputStream());
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

}
