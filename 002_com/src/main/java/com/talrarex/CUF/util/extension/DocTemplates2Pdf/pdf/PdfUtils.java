package com.talrarex.CUF.util.extension.DocTemplates2Pdf.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clean-up of generated PDF files.
 */
public class PdfUtils {
    private static final Logger log = LoggerFactory.getLogger(PdfUtils.class);

    /** Content-stream operators that put something on the page: text, paths, images, shadings. */
    private static final Set<String> PAINTING = new HashSet<>(Arrays.asList("Tj", "TJ", "'", "\"", "S", "s", "f", "F", "f*", "B",
            "B*", "b", "b*", "Do", "sh", "BI"));

    /**
     * Removes the pages on which nothing is painted (the conversion leaves such pages, e.g. after
     * a page break at the end of a section), keeping at least one page. A file that cannot be read
     * as a PDF is left as it is.
     */
    public static void removeBlankPages(String pdfPath) {
        File file = new File(pdfPath);
        try (PDDocument document = PDDocument.load(file)) {
            int removed = 0;
            for (int i = document.getNumberOfPages() - 1; i >= 0 && document.getNumberOfPages() > 1; i--) {
                if (isBlank(document.getPage(i))) {
                    document.removePage(i);
                    removed++;
                }
            }
            if (removed > 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                document.save(out);
                document.close();
                Files.write(file.toPath(), out.toByteArray());
                log.info("Removed " + removed + " blank pages from " + pdfPath);
            }
        } catch (IOException e) {
            log.error("Cannot remove blank pages from " + pdfPath + ": " + e.getMessage(), e);
        }
    }

    private static boolean isBlank(PDPage page) throws IOException {
        if (!page.getAnnotations().isEmpty()) {
            return false;
        }
        if (!page.hasContents()) {
            return true;
        }
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        List<Object> tokens = parser.getTokens();
        for (Object token : tokens) {
            if (token instanceof Operator && PAINTING.contains(((Operator) token).getName())) {
                return false;
            }
        }
        return true;
    }
}
