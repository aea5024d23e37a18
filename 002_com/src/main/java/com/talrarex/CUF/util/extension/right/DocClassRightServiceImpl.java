/*
 * Grants document-class rights to users or groups, either one at a time or by importing rows from
 * Excel files. Plain rights are stored through Authorization under a right path built from the
 * class id and level, and higher levels add the lower ones. Condition rights are turned into a
 * condition string and saved as a table row through DBManagement. The import methods map each
 * row's columns onto the same calls, so row checks come from readLevel, readType, readResourceId
 * and readIndexValue, and an exception on one row stops the import with earlier rows already
 * granted.
 */
package com.talrarex.CUF.util.extension.right;

import com.talrarex.CUF.util.extension.ExcelReader;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassConditionProtectionTable;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DocClassRightServiceImpl implements DocClassRightService
{
    private DBManagement dbm = new DBManagement();

    @Override
    public void addRight(String resourceId, boolean isGroup, Long documentClassId,
            String level)
    {
        // Normalising first lets Polish or English names in any case work, while unknown names
        // throw. For example, usuwanie becomes delete and grants delete, read and modify;
        // modyfikacja grants modify and read; read, release and printing grant only themselves.
        level = readLevel( level );

        // readLevel accepts none, but this method refuses it.
        if( level.equalsIgnoreCase( "none" ) )
        {
            throw new IllegalArgumentException("Cannot add NONE right by this service");
        }
        Authorization.addRight( RightTreeBuilder.builder().system().archive().docClasses().custom( documentClassId ).custom( level ).build(), resourceId, isGroup );
        // modify i delete dostają dodatkowo prawo read
        if( level.equalsIgnoreCase( "modify" ) || level.equalsIgnoreCase("delete") )
        {
            Authorization.addRight( RightTreeBuilder.builder().system().archive().docClasses().custom( documentClassId ).read().build(), resourceId, isGroup );
        }
        // delete dostaje dodatkowo prawo modify
        if( level.equalsIgnoreCase("delete") )
        {
            Authorization.addRight( RightTreeBuilder.builder().system().archive().docClasses().custom( documentClassId ).modify().build(), resourceId, isGroup );
        }
    }

    @Override
    public void addRight(String resourceId, boolean isGroup, String documentClassName,
            String level, boolean adding, boolean printing)
    {
        // Looks the class up by name, grants the level, then adds release when adding is set and
        // printing when printing is set, each as its own right path.
        DocClassTable d = dbm.getDocClassByName(documentClassName); 
        addRight( resourceId, isGroup, d.getId(), level );

        if( adding )
        {
            addRight( resourceId, isGroup, d.getId(), "release" );
        }
        if( printing )
        {
            addRight( resourceId, isGroup, d.getId(), "printing" );
        }
    }

    @Override
    public void addConditionRight(String resourceId, boolean isGroup, String documentClassName,
            String type, String indexName, String operator, String value) {

        IndexTable idx = dbm.getIndexByName(indexName);
        DocClassTable dc = dbm.getDocClassByName(documentClassName);
        // The raw value is replaced by the condition string from readIndexValue; isGroup is stored
        // as the text true or false.
        value = readIndexValue( idx.getId(), value, type, operator );

        DocClassConditionProtectionTable docClassConditionProtectionTable = new DocClassConditionProtectionTable(
                dc.getId().toString(), resourceId, String.valueOf(isGroup),
                type, value);

        dbm.addDocClassConditionProtection(docClassConditionProtectionTable);
    }

    @Override
    public void importDocumentClassRights( String path ) throws Exception {

        ExcelReader er = new ExcelReader();
        List<Map<String, Object>> data = er.readExcel( path );

        for( Map<String, Object> row : data ) {

            // A row counts as a group right when the user name column is blank; the resource id
            // then comes from the group name column.
            boolean isGroup = isGroup(row);
            String resourceId = readResourceId(row);
            String level = (String) row.get("Poziom uprawnień");

            boolean adding = readBoolean( row.get("Dodawanie dokumentów") );
            boolean printing = readBoolean( row.get("Drukowanie") );
            String documentClassName = (String) row.get("Nazwa klasy dokumentów");

            addRight( resourceId, isGroup, documentClassName, level, adding, printing );
        }
    }

    @Override
    public void importDocumentClassConditionRightsFromExcel( String path ) throws Exception {

        ExcelReader er = new ExcelReader();

        Map<String, Class> excelTypes = new HashMap<String, Class>();
        // Registers Integer as the type the reader should use for the value column.
        excelTypes.put("Wartość", Integer.class);
        er.setExcelTypes( excelTypes );
        List<Map<String, Object>> data = er.readExcel( path );

        for( Map<String, Object> row : data ) {

            boolean isGroup = isGroup(row);
            String resourceId = readResourceId(row);
            String type = readType( row.get("Typ warunku") );

            String documentClassName = (String) row.get("Nazwa klasy dokumentów");
            String indexName = (String) row.get("Indeks");
            String operator = (String) row.get("Operator");
            // String.valueOf turns a missing cell into the text null.
            String value = String.valueOf( row.get("Wartość") );

            addConditionRight( resourceId, isGroup, documentClassName, type, indexName, operator, value );
        }
    }

    /**
     * Maps a displayed condition type to its internal code. Three labels must match whole,
     * ignoring case, two are matched by case-sensitive prefix, and null or any other text throws.
     */
    private String readType(Object object) {

        if( object == null ) {
            throw new IllegalArgumentException("Nie podano typu");
        }

        String val = (String) object;
        if(val.equalsIgnoreCase("Porównanie wartości")) {
            return "compareValues";
        }
        if( val.equalsIgnoreCase("Dokumenty w zadaniach użytkownika") ) {
            return "userProcessesDocuments";
        }
        if( val.startsWith("Dokumenty w zadaniach użytkowników z jed") ) {
            return "userOuProcessesDocuments";
        }
        if( val.equalsIgnoreCase("Dokumenty z jednostki organizacyjnej użytkownika")) {
            return "userOuDocuments";
        }
        if( val.startsWith("Dokumenty z jednostek") ) {
            return "userSubOuDocuments";
        }

        throw new IllegalArgumentException("Nieprawidłowy typ: " + val);
    }

    /**
     * Only tak, t or true in any case give true; null or any other text gives false. A cell that
     * is not a String fails at the cast.
     */
    private boolean readBoolean(Object object) {
        if( object == null ) {
            return false;
        }

        String val = (String) object;
        if( val.equalsIgnoreCase("tak") || val.equalsIgnoreCase("t") || val.equalsIgnoreCase("true") ) {
            return true;
        }

        return false;
    }

    private String readLevel(String level) {
        if( level.equalsIgnoreCase("read") || level.equalsIgnoreCase("odczyt") ) {
            return "read";
        }
        if( level.equalsIgnoreCase("modify") || level.equalsIgnoreCase("modyfikacja") ) {
            return "modify";
        }
        if( level.equalsIgnoreCase("delete") || level.equalsIgnoreCase("usuwanie")) {
            return "delete";
        }
        if( level.equalsIgnoreCase("release") ) {
            return "release";
        }
        if( level.equalsIgnoreCase("printing") ) {
            return "printing";
        }
        if( level.equalsIgnoreCase("none")) {
            return "none";
        }

        throw new IllegalArgumentException("Nieprawidłowa wartość pola poziom: " + level);
    }

    /**
     * Uses the same blank-user-name rule as readResourceId, so the two always agree on which
     * column supplied the id.
     */
    private boolean isGroup(Map<String, Object> row) {
        String resourceId = (String) row.get("Nazwa użytkownika");

        if( StringUtils.isBlank(resourceId) ) {
            return true;
        }

        return false;
    }

    /**
     * Builds the condition text for a type. With id 7: compareValues, operator = and value O'Brien
     * give idx0007 = 'O''Brien'; LIKE with ab* gives idx0007 LIKE 'ab%'; IN with lines a and b
     * gives idx0007 IN ('a','b'). userOuDocuments and userSubOuDocuments give just idx0007, and
     * the other types give null.
     */
    private String readIndexValue(Long id, String value, String type, String operator) {

        String sCondition = null;

        if (type.compareTo("compareValues") == 0)
        {
            if( StringUtils.isBlank(operator) ) {
                throw new IllegalArgumentException("Nie podano operatora");
            }

            String sIndexId = "idx000" + id;
            // Doubling single quotes keeps the value inside the quoted literal built below.
            String sValue = StringUtils.replace(value, "'", "''");

            if( operator.compareToIgnoreCase("LIKE") == 0)
            {
                // Stars become percent wildcards; LIKE then falls through to the generic branch
                // below, because sCondition is still null.
                if ((sValue.indexOf("*") != -1)||(sValue.indexOf("%") != -1))
                {
                    sValue = sValue.replace('*', '%');
                }
            }
            else if (operator.compareToIgnoreCase("IN") == 0) {
                // Splits on every line-break form, so each line holds one listed value; blank
                // lines are skipped in the loop.
                String[] sValueLines = sValue.split("\\r\\n|[\\n\\r\\u2028\\u2029\\u0085\\f]");
                StringBuilder sbCondition = new StringBuilder(sIndexId);
                sbCondition.append(" IN (");
                for (String sValueLine: sValueLines)
                {
                    if (!Tools.isNullOrEmpty(sValueLine))
                    {
                        sbCondition.append("'");
                        sbCondition.append(sValueLine);
                        sbCondition.append("',");
                    }
                }
                // Drops the comma left after the last value; when no line had text, the builder
                // ends with the opening parenthesis and nothing is removed.
                if (sbCondition.charAt(sbCondition.length() - 1) == ',')
                {
                    sbCondition.deleteCharAt(sbCondition.length() - 1);
                }
                sbCondition.append(")");
                sCondition = sbCondition.toString();
            }

            if (sCondition == null)
            {
                // Every operator other than IN must be one of these comparison words, in any case
                // and with optional surrounding spaces; it is then inserted as written.
                if( !operator.matches("(?i)\\s*(=|<>|!=|<|>|<=|>=|NOT\\s+LIKE|LIKE)\\s*") ) {
                    throw new IllegalArgumentException("Nieprawidłowy operator: " + operator);
                }
                sCondition = sIndexId + " " + operator + " '" + sValue + "'";
            }
        }
        else if (type.compareTo("userOuDocuments") == 0)
        {
            String sIndexId = "idx000" + id;
            sCondition = sIndexId;
        } 
        else if (type.compareTo("userSubOuDocuments") == 0)
        {
            String sIndexId = "idx000" + id;
            sCondition = sIndexId;
        }

        return sCondition;
    }

    /**
     * Prefers the user name column and falls back to the group name column; if both are blank, it
     * throws.
     */
    private String readResourceId(Map<String, Object> row) {

        String resourceId = (String) row.get("Nazwa użytkownika");

        if( StringUtils.isBlank( resourceId ) ) {
            resourceId = (String) row.get("Nazwa grupy");

            if( StringUtils.isBlank( resourceId ) ) {
                throw new IllegalArgumentException("Nie podano grupy ani użytkownika");
            }

        }

        return resourceId;
    }
}
