/*
 * Tests the form-table Excel servlets and the servlet that saves process variables, through the
 * Platform harness. Export takes two requests. mode=write builds the file and replies with its
 * path, extension, size, title and checksum. mode=read must repeat the path, size and checksum to
 * get the bytes, and the temporary file is gone afterwards. Import uploads a workbook that
 * workbook() builds in memory and that upload() queues as a multipart part before the request. The
 * variables test first marks the activity accepted for admin, then saves values and checks that
 * the activity is still open.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.web.Platform;
import com.valdador.pwfl.tools.Try;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;

/** The form tables' Excel servlets (export in two steps, import of an upload) and the saving of an activity's variables. */
class DynamicTableServletsTest {

    @Test
    void exportDTToExcelWritesATempFileThenServesItByPathAndChecksumOnly() throws Exception {
        String process = Platform.startProcess("customer=ACME");
        // headerMappings maps the row keys to column titles, and data holds two rows of those
        // keys.
        JsonNode written = Platform.reply(Platform.http("POST", "/CUF.ExportDTToExcel.customServlet", "mode=write", "extension=xlsx",
                "title=cuf_export", "processId=" + process, "headerMappings={\"customer\":\"Klient\",\"amount\":\"Kwota\"}",
                "data=[{\"customer\":\"Ala\",\"amount\":1.5},{\"customer\":\"Ola\",\"amount\":2}]"));
        // From the uses below: index 0 is the path, 1 the extension, 2 the size, 3 the title and 4
        // the checksum.
        JsonNode file = written.get("data");
        String path = file.get(0).asText();
        assertEquals("xlsx", file.get(1).asText());
        assertEquals("cuf_export", file.get(3).asText());

        // A correct path with a wrong checksum returns no bytes.
        assertEquals(0, Platform.http("GET", "/CUF.ExportDTToExcel.customServlet", "mode=read", "extension=xlsx", "title=cuf_export",
                "size=" + file.get(2).asText(), "path=" + path, "checksum=wrong").getContentAsByteArray().length);
        // A path that write did not produce, with a made-up checksum, also returns no bytes.
        assertEquals(0, Platform.http("GET", "/CUF.ExportDTToExcel.customServlet", "mode=read", "extension=xlsx", "title=cuf_export",
                "size=1", "path=/etc/passwd", "checksum=x").getContentAsByteArray().length);

        MockHttpServletResponse read = Platform.http("GET", "/CUF.ExportDTToExcel.customServlet", "mode=read", "extension=xlsx",
                "title=cuf export", "size=" + file.get(2).asText(), "path=" + path, "checksum=" + file.get(4).asText());
        // The title "cuf export" appears percent-encoded in Content-Disposition as
        // "cuf%20export.xlsx".
        assertTrue(read.getHeader("Content-Disposition").contains("cuf%20export.xlsx"), read.getHeader("Content-Disposition"));
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(read.getContentAsByteArray()))) {
            Sheet sheet = workbook.getSheetAt(0);
            // The test does not fix the order of the two columns, so it finds the Klient column by
            // its header.
            List<String> header = List.of(sheet.getRow(0).getCell(0).getStringCellValue(), sheet.getRow(0).getCell(1).getStringCellValue());
            assertTrue(header.containsAll(List.of("Klient", "Kwota")), header.toString());
            int customer = header.indexOf("Klient");
            assertEquals("Ola", sheet.getRow(2).getCell(customer).getStringCellValue());
            // Row 2 is Ola's row. With two columns, the amount sits at index 1 - customer, and 2
            // is stored as a number.
            assertEquals(2.0, sheet.getRow(2).getCell(1 - customer).getNumericCellValue());
        }
        // The read step must delete the temporary file.
        assertFalse(new java.io.File(path).exists());
    }

    /**
     * Each array becomes one row of string cells in a sheet named "cuf". The bytes are returned in
     * XLSX form.
     */
    private static byte[] workbook(String[]... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("cuf");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static JsonNode upload(byte[] file, String headers) throws Exception {
        // The part is queued for the next request, which upload() sends at once.
        Try.nextParts.add(new MockPart("file", "cuf_rows.xlsx", file));
        // columns maps field keys to sheet headers, and only name and note are imported. headers
        // lists the sheet headers that must be present.
        return Platform.reply(Platform.http("POST", "/CUF.ImportDTFromExcel.customServlet", "processId=", "activityId=",
                "headers=" + URLEncoder.encode(headers, "UTF-8"), "columns={\"name\":\"Nazwa\",\"price\":\"Cena\",\"note\":\"Uwagi\"}",
                "columnsToImport=[\"name\",\"note\"]", "override=false"));
    }

    @Test
    void importDTFromExcelReadsTheMappedColumnsOfTheFirstSheetAndChecksTheHeaders() throws Exception {
        byte[] file = workbook(new String[] {"Nazwa", "Cena", "Uwagi"}, new String[] {"pen", "1.5", "blue; thin"},
                new String[] {"ink", "2", "black"});
        // The sheet holds Nazwa, Cena and Uwagi, and both required headers are present.
        JsonNode reply = upload(file, "[\"Nazwa\",\"Uwagi\"]");
        assertTrue(reply.get("success").asBoolean(), reply.toString());
        // "blue; thin" comes back as "blue, thin", and the message says semicolons were replaced.
        assertEquals(Platform.json("[{'name':'pen','note':'blue, thin'},{'name':'ink','note':'black'}]"), reply.get("data"));
        assertEquals("semicolonsReplaced", reply.get("message").asText());

        // The sheet has no "Ilość" column, so import fails, and the error ends with the missing
        // header.
        JsonNode missing = upload(file, "[\"Nazwa\",\"Ilość\"]");
        assertFalse(missing.get("success").asBoolean());
        assertTrue(missing.get("errorMsg").asText().endsWith("Ilość"), missing.toString());

        // A header that appears twice also fails, and the error ends with that header.
        JsonNode duplicated = upload(workbook(new String[] {"Nazwa", "Nazwa"}, new String[] {"a", "b"}), "[\"Nazwa\"]");
        assertFalse(duplicated.get("success").asBoolean());
        assertTrue(duplicated.get("errorMsg").asText().endsWith("Nazwa"), duplicated.toString());
    }

    @Test
    void saveProcessVariablesStoresTheFormsValuesWithoutAcceptingTheActivity() throws Exception {
        String process = Platform.startProcess("customer=ACME", "amount=1");
        String activity = Platform.openActivity(process);
        // the user has the activity's form open: the activity is his
        new org.springframework.transaction.support.TransactionTemplate(com.valdador.pwfl.util.SpringContext.getBean(
                org.springframework.transaction.PlatformTransactionManager.class)).execute(status -> {
                    com.valdador.pwfl.util.SpringContext.getBean(com.valdador.pwfl.workflow.internal.WorkflowEngine.class)
                            .setAssignmentAccepted(activity, "admin", true);
                    return null;
                });
        // Both entries are updates: customer becomes "Beta" and amount becomes "2.5".
        MockHttpServletResponse response = Platform.http("POST", "/CUF.SaveProcessVariables.customServlet", "processId=" + process,
                "activityId=" + activity, "list=[{\"VarName\":\"customer\",\"VarValue\":\"Beta\",\"VarType\":\"VariableToProcess_UPDATE\"},"
                        + "{\"VarName\":\"amount\",\"VarValue\":\"2.5\",\"VarType\":\"VariableToProcess_UPDATE\"}]");
        assertTrue(response.getContentAsString().contains("ok"), response.getContentAsString());
        Map<String, Object> variables = Platform.variables(process);
        assertEquals("Beta", variables.get("customer"));
        // The string "2.5" is stored as the number 2.5.
        assertEquals(2.5, variables.get("amount"));
        // The same activity is still the process's open one, so saving did not complete it.
        assertEquals(activity, Platform.openActivity(process));

        // A list that is not valid JSON makes the reply contain "error".
        MockHttpServletResponse broken = Platform.http("POST", "/CUF.SaveProcessVariables.customServlet", "processId=" + process,
                "activityId=" + activity, "list=[{");
        assertTrue(broken.getContentAsString().contains("error"), broken.getContentAsString());
    }
}
