/* Stand-in for the workflow platform (see README): writes a filled report as a PDF: its title, then one line
 * of text a line (PDFBox, a font with the Polish letters from the system when there is one). */
package com.talrarex.util.PlusReportGenerator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class ReportGenerator {

    private static final String[] FONTS = {"/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
        "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf"};

    public void createRaport(ReportParsedData data, OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDFont font = PDType1Font.HELVETICA;
            for (String path : FONTS) {
                if (new File(path).exists()) {
                    font = PDType0Font.load(document, new File(path));
                    break;
                }
            }
            PDPage page = null;
            PDPageContentStream content = null;
            float y = 0;
            java.util.List<String> lines = new java.util.ArrayList<String>();
            lines.add(data.getTitle());
            lines.addAll(data.getLines());
            for (String line : lines) {
                if (page == null || y < 60) {
                    if (content != null) {
                        content.close();
                    }
                    page = new PDPage(data.isHorizontal() ? new org.apache.pdfbox.pdmodel.common.PDRectangle(
                            org.apache.pdfbox.pdmodel.common.PDRectangle.LETTER.getHeight(), org.apache.pdfbox.pdmodel.common.PDRectangle.LETTER.getWidth())
                            : org.apache.pdfbox.pdmodel.common.PDRectangle.LETTER);
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    y = page.getMediaBox().getHeight() - 60;
                }
                content.beginText();
                content.setFont(font, 11);
                content.newLineAtOffset(50, y);
                content.showText(printable(line, font));
                content.endText();
                y -= 16;
            }
            if (content != null) {
                content.close();
            }
            document.save(out);
        } finally {
            out.close();
        }
    }

    /** The text with characters the font cannot show replaced by '?'. */
    private static String printable(String text, PDFont font) {
        StringBuilder shown = new StringBuilder();
        for (char c : text.replaceAll("[\\r\\n\\t]", " ").toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                shown.append(c);
            } catch (IllegalArgumentException | IOException e) {
                shown.append('?');
            }
        }
        return shown.toString();
    }
}
