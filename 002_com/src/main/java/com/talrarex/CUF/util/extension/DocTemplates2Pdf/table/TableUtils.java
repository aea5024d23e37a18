package com.talrarex.CUF.util.extension.DocTemplates2Pdf.table;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.exception.InvalidTemplateException;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicInfo;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.workflow.WorkflowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.Br;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tables of templates: the marker rows that flag them, rows filled from array variables or from
 * the tables given by the caller, and the table styles copied onto the text.
 *
 * A table to fill has a pattern row: the first row under the header row (or the first row, for a
 * headerless table), else its last row. The pattern row's cells give each column's formatting
 * (the cell properties below); the pattern row's variables that are arrays give the rows.
 */
public class TableUtils {
    private static final Logger log = LoggerFactory.getLogger(TableUtils.class);

    /** Keys of the cell properties: the cell's, its paragraph's and its text's formatting. */
    public static final String CELL_PROPERTIES = "tcPr";
    public static final String PARAGRAPH_PROPERTIES = "pPr";
    public static final String RUN_PROPERTIES = "rPr";

    private static final ObjectFactory factory = Context.getWmlObjectFactory();

    /** The tables among the nodes found by XPath (each a Tbl or a JAXBElement of one). */
    public static List<Tbl> getTables(List<Object> lTableNodes) {
        List<Tbl> tables = new ArrayList<>();
        for (Object node : lTableNodes) {
            Object table = XmlUtils.unwrap(node);
            if (table instanceof Tbl) {
                tables.add((Tbl) table);
            }
        }
        return tables;
    }

    /** The rows of the table itself (not of tables nested in it). */
    public static List<Tr> getRows(Tbl table) {
        List<Tr> rows = new ArrayList<>();
        for (Object content : table.getContent()) {
            Object row = XmlUtils.unwrap(content);
            if (row instanceof Tr) {
                rows.add((Tr) row);
            }
        }
        return rows;
    }

    /** The text of an element, without the text of tables nested in it. */
    public static String getText(Object element) {
        StringBuilder text = new StringBuilder();
        new TraversalUtil(element, new TraversalUtil.CallbackImpl() {
            @Override
            public List<Object> apply(Object o) {
                if (o instanceof Text) {
                    text.append(((Text) o).getValue());
                }
                return null;
            }

            @Override
            public boolean shouldTraverse(Object o) {
                return !(o instanceof Tbl);
            }
        });
        return text.toString();
    }

    /**
     * Removes the marker rows (rows whose text is only PrepeareDoc's table markers) and adds one
     * flag of each kind per table: true for TABLE_TO_PROCESS_MARKER, false for
     * TABLE_NOT_TO_PROCESS_MARKER, false for the header with TABLE_WITHOUT_HEADERS_MARKER, null
     * where the table has no such marker.
     */
    public static void removeMarkupRows(List<Tbl> lTables, List<Boolean> whichTables, List<Boolean> whichHeaders) {
        for (Tbl table : lTables) {
            Boolean toProcess = null;
            Boolean withHeader = null;
            for (Tr row : getRows(table)) {
                String text = getText(row).trim();
                if (text.isEmpty()) {
                    continue;
                }
                boolean markersOnly = true;
                for (String word : text.split("\\s+")) {
                    markersOnly &= word.equals(PrepeareDoc.TAB_TO_PROC_STR) || word.equals(PrepeareDoc.TAB_NOT_TO_PROC_STR)
                            || word.equals(PrepeareDoc.TAB_WOUT_HDS_STRING);
                }
                if (!markersOnly) {
                    continue;
                }
                for (String word : text.split("\\s+")) {
                    if (word.equals(PrepeareDoc.TAB_TO_PROC_STR)) {
                        toProcess = true;
                    } else if (word.equals(PrepeareDoc.TAB_NOT_TO_PROC_STR)) {
                        toProcess = false;
                    } else {
                        withHeader = false;
                    }
                }
                removeRow(table, row);
            }
            whichTables.add(toProcess);
            whichHeaders.add(withHeader);
        }
    }

    /**
     * Fills the tables flagged true in whichTables. A table with an entry in lTables (by its
     * position among all tables) gets the rows of that entry (see createTableWithValues with a
     * table number) in place of its pattern row. Any other flagged table repeats its pattern row
     * once per element of the array variables in it, the i-th row taking the i-th element of each
     * (nothing where an array is shorter); a pattern row without array variables stays as it is,
     * for the variables to be filled with the rest of the document.
     *
     * @throws InvalidTemplateException when a table to fill has no rows
     */
    public static void initTableMarkups(String sTemplateDocxFile, Map<String, Object> mMappings, List<Map<String, String>> lTables,
            String sVariablesMarker, String sProcessId, WordprocessingMLPackage template, MainDocumentPart documentPart,
            List<Tbl> lTables2, List<Boolean> whichTables, List<Boolean> whichHeaders, List<ColumnGraphicInfo> columnGraphicInfoList,
            boolean pdf) {
        for (int i = 0; i < lTables2.size(); i++) {
            if (!Boolean.TRUE.equals(whichTables.get(i))) {
                continue;
            }
            Tbl table = lTables2.get(i);
            List<Tr> rows = getRows(table);
            if (rows.isEmpty()) {
                throw new InvalidTemplateException("Table " + (i + 1) + " of template " + sTemplateDocxFile + " has no rows to fill");
            }
            int headerRows = Boolean.FALSE.equals(whichHeaders.get(i)) ? 0 : 1;
            boolean hasPatternRow = rows.size() > headerRows;
            Tr pattern = hasPatternRow ? rows.get(headerRows) : rows.get(rows.size() - 1);
            if (lTables != null && i < lTables.size() && lTables.get(i) != null) {
                List<Map<String, Object>> cellProperties = getCellProperties(pattern);
                if (hasPatternRow) {
                    removeRow(table, pattern);
                }
                createTableWithValues(documentPart, i, table, lTables.get(i), cellProperties);
            } else if (hasPatternRow && mMappings != null) {
                repeatPatternRow(table, pattern, mMappings, sVariablesMarker);
            }
            log.debug("Table " + (i + 1) + " filled");
        }
    }

    private static void repeatPatternRow(Tbl table, Tr pattern, Map<String, Object> mappings, String marker) {
        String xml = WorkflowUtils.mergeVariablesTextNodes(XmlUtils.marshaltoString(pattern, true), marker, mappings);
        Map<String, List<Object>> arrays = new LinkedHashMap<>();
        Matcher variable = Pattern.compile(Pattern.quote(marker) + "(\\S+?)" + Pattern.quote(marker)).matcher(xml);
        int count = 0;
        while (variable.find()) {
            List<Object> values = WorkflowUtils.elements(mappings.get(variable.group(1)));
            if (values != null) {
                arrays.put(variable.group(1), values);
                count = Math.max(count, values.size());
            }
        }
        if (arrays.isEmpty()) {
            return;
        }
        int index = table.getContent().indexOf(pattern);
        table.getContent().remove(index);
        for (int row = 0; row < count; row++) {
            String filled = xml;
            for (Map.Entry<String, List<Object>> array : arrays.entrySet()) {
                Object value = row < array.getValue().size() ? array.getValue().get(row) : null;
                filled = filled.replace(marker + array.getKey() + marker, WorkflowUtils.escapeXml(WorkflowUtils.toText(value)));
            }
            try {
                table.getContent().add(index + row, XmlUtils.unwrap(XmlUtils.unmarshalString(filled)));
            } catch (Exception e) {
                throw new InvalidTemplateException("Cannot fill row " + (row + 1) + " of a table", e);
            }
        }
    }

    private static void removeRow(Tbl table, Tr row) {
        for (int i = 0; i < table.getContent().size(); i++) {
            if (XmlUtils.unwrap(table.getContent().get(i)) == row) {
                table.getContent().remove(i);
                return;
            }
        }
    }

    /**
     * The formatting of each cell of the row: a map with the cell's properties (CELL_PROPERTIES),
     * its first paragraph's (PARAGRAPH_PROPERTIES) and the first run's of that paragraph
     * (RUN_PROPERTIES), each present only when the template sets it.
     */
    public static List<Map<String, Object>> getCellProperties(Tr row) {
        List<Map<String, Object>> properties = new ArrayList<>();
        for (Object content : row.getContent()) {
            Object cell = XmlUtils.unwrap(content);
            if (!(cell instanceof Tc)) {
                continue;
            }
            Map<String, Object> cellProperties = new HashMap<>();
            Tc tc = (Tc) cell;
            putIfSet(cellProperties, CELL_PROPERTIES, tc.getTcPr());
            for (Object block : tc.getContent()) {
                Object paragraph = XmlUtils.unwrap(block);
                if (paragraph instanceof P) {
                    putIfSet(cellProperties, PARAGRAPH_PROPERTIES, ((P) paragraph).getPPr());
                    for (Object inline : ((P) paragraph).getContent()) {
                        Object run = XmlUtils.unwrap(inline);
                        if (run instanceof R) {
                            putIfSet(cellProperties, RUN_PROPERTIES, ((R) run).getRPr());
                            break;
                        }
                    }
                    break;
                }
            }
            properties.add(cellProperties);
        }
        return properties;
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Gives the runs in tables that have no formatting of their own the text formatting of their
     * table's style, which the PDF conversion does not apply to them.
     */
    public static void copyTableStylesToRPr(WordprocessingMLPackage template) {
        StyleDefinitionsPart styles = template.getMainDocumentPart().getStyleDefinitionsPart();
        if (styles == null) {
            return;
        }
        List<Object> nodes;
        try {
            nodes = template.getMainDocumentPart().getJAXBNodesViaXPath("//w:tbl", false);
        } catch (Exception e) {
            throw new InvalidTemplateException("Cannot read the tables of the document", e);
        }
        for (Tbl table : getTables(nodes)) {
            if (table.getTblPr() == null || table.getTblPr().getTblStyle() == null) {
                continue;
            }
            Style style = styles.getStyleById(table.getTblPr().getTblStyle().getVal());
            if (style == null || style.getRPr() == null) {
                continue;
            }
            RPr styleRPr = style.getRPr();
            new TraversalUtil(table, new TraversalUtil.CallbackImpl() {
                @Override
                public List<Object> apply(Object o) {
                    if (o instanceof R && ((R) o).getRPr() == null) {
                        ((R) o).setRPr(XmlUtils.deepCopy(styleRPr));
                    }
                    return null;
                }

                @Override
                public boolean shouldTraverse(Object o) {
                    // A nested table has a style of its own.
                    return !(o instanceof Tbl) || o == table;
                }
            });
        }
    }

    /**
     * Adds a row to the table with the values in its cells (a line break for each new line of a
     * value), the formatting of each cell taken from cellProperties (see getCellProperties) and of
     * the row from rowProperties, when given. Values are written as text.
     */
    public static void createTableWithValues(MainDocumentPart mdp, Tbl tableNode, List<String> values,
            List<Map<String, Object>> cellProperties, TrPr rowProperties, ColumnGraphicInfo columnGraphicInfo,
            WordprocessingMLPackage template, boolean pdf) {
        Tr row = factory.createTr();
        if (rowProperties != null) {
            row.setTrPr(XmlUtils.deepCopy(rowProperties));
        }
        for (int i = 0; i < values.size(); i++) {
            Map<String, Object> properties = cellProperties != null && i < cellProperties.size() && cellProperties.get(i) != null
                    ? cellProperties.get(i) : new HashMap<String, Object>();
            Tc cell = factory.createTc();
            if (properties.get(CELL_PROPERTIES) != null) {
                cell.setTcPr(XmlUtils.deepCopy((TcPr) properties.get(CELL_PROPERTIES)));
            }
            P paragraph = factory.createP();
            if (properties.get(PARAGRAPH_PROPERTIES) != null) {
                paragraph.setPPr(XmlUtils.deepCopy((PPr) properties.get(PARAGRAPH_PROPERTIES)));
            }
            R run = factory.createR();
            if (properties.get(RUN_PROPERTIES) != null) {
                run.setRPr(XmlUtils.deepCopy((RPr) properties.get(RUN_PROPERTIES)));
            }
            String[] lines = (values.get(i) == null ? "" : values.get(i)).split("\r?\n", -1);
            for (int line = 0; line < lines.length; line++) {
                if (line > 0) {
                    Br br = factory.createBr();
                    run.getContent().add(br);
                }
                Text text = factory.createText();
                text.setValue(lines[line]);
                text.setSpace("preserve");
                run.getContent().add(factory.createRT(text));
            }
            paragraph.getContent().add(run);
            cell.getContent().add(paragraph);
            row.getContent().add(cell);
        }
        tableNode.getContent().add(row);
    }

    /**
     * Adds the rows given by a map of columns: the key t{table number}c{column number} (both
     * counted from 1, the table number being iTableNr + 1) holds the column's values separated by
     * ';'. Columns are read from c1 up to the first one missing; column 1 gives the number of rows.
     */
    public static void createTableWithValues(MainDocumentPart mdp, int iTableNr, Tbl tableNode, Map<String, String> mValues,
            List<Map<String, Object>> cellProperties) {
        List<String[]> columns = new ArrayList<>();
        String prefix = "t" + (iTableNr + 1) + "c";
        for (int column = 1; mValues.containsKey(prefix + column); column++) {
            String value = mValues.get(prefix + column);
            columns.add((value == null ? "" : value).split(";", -1));
        }
        if (columns.isEmpty()) {
            return;
        }
        for (int row = 0; row < columns.get(0).length; row++) {
            List<String> values = new ArrayList<>();
            for (String[] column : columns) {
                values.add(row < column.length ? column[row] : "");
            }
            createTableWithValues(mdp, tableNode, values, cellProperties, null, null, null, false);
        }
    }
}
