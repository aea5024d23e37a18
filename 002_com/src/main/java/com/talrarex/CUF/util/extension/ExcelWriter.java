/*
 * Builds an .xls or .xlsx workbook with one sheet holding a header row and one row per data map,
 * writes it to a caller's stream and returns the byte count. headers gives column order and
 * titles. headersMapping maps data keys to those titles, and getHeaderIdx inverts it into column
 * index to data key. excelTypes, keyed by data key, decides whether each value becomes a number,
 * date, boolean or text cell. Every value goes through toString and is parsed back by type. Set
 * headers and mappings before the first generate call, because the lazy caches keep their first
 * result.
 */
package com.talrarex.CUF.util.extension;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelWriter {

    /**
     * String values for Date columns must match this pattern or parsing throws ParseException; the
     * cell style shows only the date part.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static Logger log = Logger.getLogger(ExcelWriter.class);
    /**
     * wb and ch are replaced by each generate call and read by setCellValue for date styling.
     */
    private CreationHelper ch;
    private Workbook wb;
    /**
     * Only the exact value "xls" selects the older binary format; anything else produces xlsx.
     */
    private String extension = "xlsx";
    private String[] headers;
    /**
     * Data key to header title; when unset it defaults to each header mapped to itself.
     */
    private Map<String, String> headersMapping;
    private Map<Integer, String> headerIdx;
    /**
     * Keyed by data key; a key not listed is written as text.
     */
    private Map<String, Class<?>> excelTypes;

    public long generateExcel(List<Map<String, Object>> data, OutputStream os) throws IOException, ParseException {
        // Without explicit headers the first map's keys become the headers, so keys that appear
        // only in later maps are not written.
        if (headers == null && !data.isEmpty()) {
            setHeaders(data.get(0).keySet());
        }
        if (getExtension().equals("xls")) {
            wb = new HSSFWorkbook();
        } else {
            wb = new XSSFWorkbook();
        }
        ch = wb.getCreationHelper();

        Sheet sheet = wb.createSheet();

        Row firstRow = sheet.createRow(0);
        createHeaderRow(firstRow);

        writeData(data, sheet);

        // Closing the counting wrapper also closes the caller's stream; the count is the number of
        // bytes the workbook wrote.
        CountingOutputStream cos = new CountingOutputStream(os);
        wb.write(cos);
        cos.close();

        return cos.getByteCount();
    }

    /**
     * Column order follows the set's iteration order, which for a HashMap key set is not the
     * insertion order.
     */
    private void setHeaders(Set<String> keySet) {
        this.headers = new String[keySet.size()];
        int i = 0;
        for (String header : keySet) {
            this.headers[i] = header;
            i++;
        }
    }

    private void writeData(List<Map<String, Object>> map, Sheet sheet) throws ParseException {

        // Index 0 holds the header row, so data starts at 1.
        int rowIdx = 1;
        for (Map<String, Object> row : map) {
            Row r = sheet.createRow(rowIdx);
            createRow(row, r);
            rowIdx++;
        }
    }

    private void createRow(Map<String, Object> row, Row r) throws ParseException {

        for (int i = 0; i < getHeaders().length; i++) {
            String field = getHeaders()[i];
            Cell cell = r.createCell(i);
            Class<?> cl = String.class;
            // The lookup goes through the data key for column i, not the header title, so types
            // must be registered under data keys.
            if(getExcelTypes().containsKey(getHeaderIdx().get(i))) {
                cl = getExcelTypes().get(getHeaderIdx().get(i));
            }
            // A null value leaves the cell created but empty; any other value is written through
            // its toString form.
            if (row.get(getHeaderIdx().get(i)) != null) {
                String value = row.get(getHeaderIdx().get(i)).toString();
                log.info("wpisuje do pola " + field + " w kolumnie " + i + " wartosc " + value);
                setCellValue(cl, value, cell);
            }
        }
    }

    private void setCellValue(Class cl, String value, Cell cell) throws ParseException {

        // The literal text "undefined" counts as no value.
        if (value.equals("undefined")) {
            value = null;
        }
        // An empty numeric value leaves the cell blank; non-numeric text throws
        // NumberFormatException from Double.parseDouble.
        if (isNumeric(cl)) {
            if (!StringUtils.isEmpty(value)) {
                double d = Double.parseDouble(value);
                cell.setCellValue(d);
                cell.setCellType(CellType.NUMERIC);
            }
        } else if (isDate(cl)) {
            // A fresh style is made for every date cell, even when the value is empty and the
            // style goes unused.
            CellStyle cellStyle = wb.createCellStyle();
            cellStyle.setDataFormat(ch.createDataFormat().getFormat("yyyy-MM-dd"));
            Date d = null;
            if (!StringUtils.isEmpty(value)) {
                d = sdf.parse(value);
                cell.setCellValue(d);
                cell.setCellStyle(cellStyle);
            }
        } else if (isBoolean(cl)) {
            if (!StringUtils.isEmpty(value)) {
                // Only "true", ignoring case, gives true; "yes" or "1" give false.
                boolean b = Boolean.valueOf(value);
                cell.setCellValue(b);
                cell.setCellType(CellType.BOOLEAN);
            }
        } else {
            cell.setCellValue(value);
        }
    }

    private boolean isBoolean(Class cl) {
        return cl.equals(Boolean.class);
    }

    private boolean isDate(Class cl) {
        return cl.equals(Date.class);
    }

    /**
     * Long, Short and other number types are absent here and fall through to the text branch.
     */
    private boolean isNumeric(Class cl) {
        return cl.equals(Integer.class) || cl.equals(Double.class) || cl.equals(Float.class) || cl.equals(BigDecimal.class) || cl.equals(BigInteger.class);
    }

    private void createHeaderRow(Row firstRow) {
        for (int i = 0; i < getHeaders().length; i++) {
            String header = getHeaders()[i];
            Cell cell = firstRow.createCell(i);
            cell.setCellValue(header);
        }
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Built once from the current headers and then cached, so headers set later are not reflected.
     */
    public Map<String, String> getHeadersMapping() {
        if(headersMapping == null) {
            headersMapping = new HashMap<String, String>();
            for (String header : getHeaders()) {
                headersMapping.put(header, header);
            }
        }
        return headersMapping;
    }

    public void setHeadersMapping(Map<String, String> headersMapping) {
        this.headersMapping = headersMapping;
    }

    public String[] getHeaders() {
        if (this.headers == null) {
            throw new NullPointerException("Wymagane jest podanie nagłówków danych");
        }
        return headers;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    public Map<String, Class<?>> getExcelTypes() {
        if(excelTypes == null){
            excelTypes = new HashMap<String, Class<?>>();
        }
        return excelTypes;
    }

    public void setExcelTypes(Map<String, Class<?>> excelTypes) {
        this.excelTypes = excelTypes;
    }

    /**
     * Writes a workbook holding only the header row; it overwrites any headers set earlier.
     */
    public long generateScheme(List<String> headers, OutputStream os) throws IOException {
        setHeaders(headers.toArray(new String[headers.size()]));
        if (getExtension().equals("xls")) {
            wb = new HSSFWorkbook();
        } else {
            wb = new XSSFWorkbook();
        }
        ch = wb.getCreationHelper();

        Sheet sheet = wb.createSheet();

        Row firstRow = sheet.createRow(0);
        createHeaderRow(firstRow);

        CountingOutputStream cos = new CountingOutputStream(os);
        wb.write(cos);
        cos.close();

        return cos.getByteCount();
    }

    /**
     * For each column it takes the first mapping key whose value equals that header title.
     * Example: headers [Name, Age] with mapping {name: Name, age: Age} give {0: name, 1: age}. A
     * header that no mapping value matches gets no entry, so its column ends up empty in every
     * row.
     */
    public Map<Integer, String> getHeaderIdx() {
        if(headerIdx == null) {
            headerIdx = new HashMap<Integer, String>();
            Map<String, String> map = getHeadersMapping();
            for (int i = 0; i < getHeaders().length; i++) {
                String header = getHeaders()[i];
                for (String key : map.keySet()) {
                    if(header.equals(map.get(key))) {
                        headerIdx.put(i, key);
                        break;
                    }
                }
            }
        }
        return headerIdx;
    }

    public void setHeaderIdx(Map<Integer, String> headerIdx) {
        this.headerIdx = headerIdx;
    }
}
