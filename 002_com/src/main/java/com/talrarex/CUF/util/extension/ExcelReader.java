/*
 * Reads the first sheet of an .xls or .xlsx workbook into a list of maps, one map per data row,
 * keyed by the header texts in row 0. The path overloads check the file and then hand an open
 * stream to the stream overload, which does the actual work. That overload sizes the columns from
 * the header row and takes the header names either unchecked or validated against expected fields.
 * It then walks the data rows and converts each cell through getCellValue. The excelTypes map and
 * the checkHeaders flag are the instance state these steps share, so configure both before calling
 * readExcel.
 */
package com.talrarex.CUF.util.extension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {

    private static Logger log = Logger.getLogger(ExcelReader.class);
    /**
     * Maps a header text to the Java type wanted for that column; only Integer.class and
     * String.class alter what numeric or boolean cells return, and unlisted columns keep the
     * default conversion.
     */
    private Map<String, Class> excelTypes;
    /**
     * When true and expected fields are passed, the header row must match them; when false the
     * header row is used as is, even if fields are given.
     */
    private boolean checkHeaders = true;

    public ExcelReader() {
    }

    public List<Map<String, Object>> readExcel(String filePath) throws Exception {
        return readExcel(filePath, null);
    }

    public List<Map<String, Object>> readExcel(InputStream is) throws Exception {
        return readExcel(is, null);
    }

    /**
     * The extension test is exact and case-sensitive, so a name ending in XLSX is refused; the
     * stream is closed by try-with-resources once reading ends.
     */
    public List<Map<String, Object>> readExcel(String filePath, List<String> fields) throws Exception {

        File file = new File(filePath);
        if(!file.exists()){
            throw new FileNotFoundException("Nie znaleziono pliku: " + filePath);
        }

        String ext = FilenameUtils.getExtension(file.getName());
        if(!(ext.equals("xls") || ext.equals("xlsx"))){
            throw new CUFException("Plik posiada niewłaściwe rozszerzenie: " + ext + ". Dozwolone rozszerzenia to .xls i .xlsx");
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            return readExcel(fis, fields);
        }
    }

    /**
     * Each data row becomes a HashMap from header to value, so a header repeated in two columns
     * keeps only the rightmost value.
     */
    public List<Map<String, Object>> readExcel(InputStream inp, List<String> fields) throws Exception {
        log.info("Import z excela");
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        log.info("Wczytuje arkusz");
        try (Workbook wb = WorkbookFactory.create(inp)) {
        log.info("Wczytanie arkusza zakonczone");
        Sheet sheet = wb.getSheetAt(0);
        Row row = sheet.getRow(0);
        if (row == null) throw new CUFException("Wczytywany plik jest pusty");
        // This count, taken from the header row, bounds every data row, so data cells right of the
        // last text header are never read.
        int columnCount = getColumnCount(row);
        if (fields != null && checkHeaders) {
            fields = checkHeaders(row, fields, columnCount);
        } else {
            fields = readHeaders(row);
        }
        int lastRow = sheet.getLastRowNum();

        log.info("Liczba wierszy w arkuszu: " + lastRow);
        // Data starts at index 1 and ends at the first missing row, so rows after a gap are not
        // read even when getLastRowNum counts them.
        int r = 1;
        row = sheet.getRow(r);
        // One evaluator serves the whole workbook and computes formula results, so getCellValue
        // sees the result type rather than the formula.
        FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
        while (r <= lastRow) {
            if (row == null) {
                log.warn("wiersz: " + r + " jest pusty. Kończe wczytywanie");
                break;
            }
            HashMap<String, Object> hm = new HashMap<String, Object>();
            for (int i = 0; i < columnCount; i++) {
                Cell cell = row.getCell(i);
                String field = fields.get(i);
                log.info("Kolumna: " + field + " wiersz: " + r);
                // A missing cell still gets its key with null, so every map holds one entry per
                // counted column.
                if (cell != null) {
                    CellValue cellValue = evaluator.evaluate(cell);
                    Object value = getCellValue(cell.getCellTypeEnum(), cell, cellValue, field);
                    hm.put(field, value);
                } else {
                    log.info("komórka jest pusta");
                    hm.put(field, null);
                }
            }
            data.add(hm);
            r++;
            row = sheet.getRow(r);
        }
        log.info("Zakonczylem import z excela");
        return data;
        }
    }

    /**
     * Scans from the rightmost cell leftwards, dropping missing, non-text and blank-text cells
     * until the first non-blank text cell. Example: cells "id", "name", a blank string and the
     * number 5 give getLastCellNum 4, start at 3, drop index 3 and index 2, stop at "name", and
     * return 2. Blank cells between headers are still counted.
     */
    private int getColumnCount(Row row) {
        int last = row.getLastCellNum() - 1;
        for (int i = last; i >= 0; i--) {
            Cell c = row.getCell(i);
            if (c == null) {
                last--;
                continue;
            } else {
                if(c.getCellTypeEnum() != CellType.STRING) {
                    last--;
                    continue;
                } else {
                    String v = c.getStringCellValue();
                    if (!StringUtils.isBlank(v)) {
                        break;
                    } else {
                        last--;
                        continue;
                    }
                }
            }
        }
        log.info("Liczba kolumn: " + (last + 1));
        return last + 1;
    }

    /**
     * Chooses the conversion by cell type; for formula cells it uses the evaluated result's type
     * instead.
     */
    private Object getCellValue(CellType type, Cell cell, CellValue cellValue, String field) {
        if (type == CellType.NUMERIC) {
            // Date-formatted numbers return a Date whatever excelTypes says.
            if (DateUtil.isCellDateFormatted(cell)) {
                log.trace("Data");
                return cell.getDateCellValue();
            } else {
                log.trace("Double");
                double value = cellValue.getNumberValue();
                if(isInteger(field)){
                    log.trace("zmienna " + field + " jest typu Integer, wartość: " + value);
                    // The cast truncates toward zero: 3.7 becomes 3 and -2.9 becomes -2; the
                    // String branch below does the same before turning the number into text, so
                    // 3.7 gives "3".
                    int val = (int) value;
                    log.trace("warość po konwersji: " + val);
                    return val;
                }
                if(isString(field)){
                    log.trace("zmienna " + field + " jest typu String, wartość: " + value);
                    int val = (int) value;
                    log.trace("warość po konwersji: " + val);
                    return String.valueOf(val);
                }
                return value;
            }
        } else if (type == CellType.BOOLEAN) {
            log.trace("boolean");
            boolean value = cellValue.getBooleanValue();
            if(isString(field)) {
                log.trace("konwersja do String ");
                log.trace("wartość zmiennaj " + field + " to: " + value);
                return String.valueOf(value);
            }
            return value;
        } else if (type == CellType.STRING) {
            log.trace("string");
            return cellValue.getStringValue();
        } else if (type == CellType.FORMULA) {
            log.trace("formula");
            // The evaluated value carries the result type (numeric, string, boolean and so on), so
            // this recursion runs once with that type.
            Object value = getCellValue(cellValue.getCellTypeEnum(), cell, cellValue, field);
            return value;
        } else if (type == CellType.BLANK) {
            log.trace("blank");
            return null;
        } else {
            // Error results and any other type stop the whole import with an unchecked exception.
            throw new RuntimeException("Nieobsługiwany typ komórki: " + cell.getCellType());
        }
    }

    private boolean isString(String field) {
        return isTypeOf(field, String.class);
    }

    /**
     * Needs an exact class match, so a column mapped to a subclass or a primitive type is not
     * treated as that type.
     */
    private boolean isTypeOf(String id, Class clazz) {
        Class cl = getExcelTypes().get(id);
        if(cl != null && cl.equals(clazz)){
            return true;
        }
        return false;
    }

    private boolean isInteger(String field) {
        return isTypeOf(field, Integer.class);
    }

    /**
     * Takes every cell up to getLastCellNum as a header, with a missing cell read as the empty
     * string; the list can be longer than the column count, and only its first entries are used.
     */
    private List<String> readHeaders(Row firstRow) {
        List<String> orderedFields = new ArrayList<String>();
        for (int i = 0; i < firstRow.getLastCellNum(); i++) {
            Cell cell = firstRow.getCell(i);
            String header = cell == null ? "" : cell.getStringCellValue();
            orderedFields.add(header);
        }
        return orderedFields;
    }

    /**
     * Fails when the file has fewer counted columns than expected fields. Otherwise every counted
     * header must appear in fields, and a column whose header is not listed is refused. The order
     * is free and the result follows the file: fields [id, name] and headers name, id give [name,
     * id].
     */
    private List<String> checkHeaders(Row firstRow, List<String> fields, int colCount) throws CUFException {
        log.info("Wymagane kolumny: " + StringUtils.join(fields.iterator(), ","));
        List<String> orderedFields = new ArrayList<String>();

        if (colCount < fields.size()) {
            String h = "";
            for (String f : fields) {
                h += f + ", ";
            }
            // Drops the final ", " so the message lists the fields cleanly.
            if (!h.isEmpty()) h = h.substring(0, h.length()-2);
            throw new CUFException("Niepoprawne nagłówki. Plik powinien zawierać następujące kolumny: " + h);
        }

        for (int i = 0; i < colCount; i++) {
            Cell cell = firstRow.getCell(i);
            String header = cell == null ? "" : cell.getStringCellValue();
            if (!fields.contains(header)) {
                throw new CUFException("Niepoprawne nagłówki. Plik zawiera kolumnę o nagłówku: " + header);
            }
            orderedFields.add(header);
        }
        return orderedFields;
    }

    public Map<String, Class> getExcelTypes() {
        // Created lazily so isTypeOf never meets null; after setExcelTypes(null) the next read
        // installs an empty map.
        if(excelTypes == null){ excelTypes = new HashMap<String, Class>();}
        return excelTypes;
    }

    public void setExcelTypes(Map<String, Class> excelTypes) {
        this.excelTypes = excelTypes;
    }

    public void addExcelType(String id, Class type) {
        getExcelTypes().put(id, type);
    }

    public boolean isCheckHeaders() {
        return checkHeaders;
    }

    public void setCheckHeaders(boolean checkHeaders) {
        this.checkHeaders = checkHeaders;
    }
}
