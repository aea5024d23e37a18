package com.talrarex.CUF.util.extension.DocTemplates2Pdf.table;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.exception.InvalidTemplateException;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tr;

/**
 * Finds the dynamic tables of a template: a table is dynamic when one of its rows holds a variable
 * (text between two PrepeareDoc.VARIABLE_MARKER). That row is the one repeated for the values of
 * array variables; the table is headerless when it is the table's first row.
 */
public class DynamicTablesResolver {

    private static final Pattern VARIABLE = Pattern.compile(Pattern.quote(PrepeareDoc.VARIABLE_MARKER) + "\\S+?"
            + Pattern.quote(PrepeareDoc.VARIABLE_MARKER));

    /**
     * One entry per table of the body, in the order of the //w:tbl XPath (nested tables after the
     * table holding them), as PrepeareDoc expects.
     */
    public static List<TableInfo> getTables(MainDocumentPart documentPart) {
        List<Object> nodes;
        try {
            nodes = documentPart.getJAXBNodesViaXPath("//w:tbl", false);
        } catch (Exception e) {
            throw new InvalidTemplateException("Cannot read the tables of the template", e);
        }
        List<TableInfo> tables = new ArrayList<>();
        for (Tbl table : TableUtils.getTables(nodes)) {
            int variablesRow = variablesRow(table);
            tables.add(new TableInfo(variablesRow >= 0, variablesRow == 0, new ColumnGraphicInfo()));
        }
        return tables;
    }

    /** The index of the first row of the table (not of a nested one) holding a variable, or -1. */
    public static int variablesRow(Tbl table) {
        List<Tr> rows = TableUtils.getRows(table);
        for (int i = 0; i < rows.size(); i++) {
            if (VARIABLE.matcher(TableUtils.getText(rows.get(i))).find()) {
                return i;
            }
        }
        return -1;
    }
}
