/*
 * Builds a PDF from an archive template for one workflow activity and attaches it to the process.
 * The PDF is filled with the activity's variables and with rows from SQL queries stored in
 * pm_cust_template_queries. execute reads the activity context, reformats amount and user-name
 * variables, turns table definitions into numbered column maps, and runs each query in turn with
 * process variables bound as parameters. Each query's results are merged back into the shared
 * context map, so later queries and the template can use them under "queryId.column" keys.
 * getQueryInfo supplies each query row and its database credentials, and rewrites unprefixed
 * passwords into encrypted form.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.PreparedStatement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * All members are static, and the class keeps no state between calls except the shared logger.
 */
public class P0010GenerateQueryDoc {

    /**
     * Logger do logowania
     */
    public static Logger log = Logger.getLogger(P0010GenerateQueryDoc.class);

    /**
     * Metoda generuje dokument z szablonu na podstawie zmiennych procesu oraz wynikow
     * zapytan z tabeli pm_cust_template_queries i dolacza go do procesu.
     *
     * <br><br>
     * Metoda musi mieć 7 parametrów wejściowych:<br>
     * i_trans - transakcja<br>
     * i_processId - identyfikator procesu<br>
     * i_activityId - identyfikator akcji<br>
     * i_docclassName - nazwa klasy dokumentów do utworzenia<br>
     * i_documentTemplate - szablon dokumentów wykorzytywany do generowania<br>
     * i_tablesDef - definicja tablic (NAZWA KOLUMNY1,KOLUMNA2_N;KOLUMNA_M,KOLUMNA N_(M+1);...)<br>
     * i_queryIds - lista identyfikatorów z tabeli pm_cust_template_queries<br><br>
     *
     * @param i_trans Transakcja
     * @param i_processId Identyfikator procesu
     * @param i_activityId Identyfikator aktywności
     * @param i_docclassName Nazwa klasy dokumentów hurtowni archiwum
     * @param i_documentTemplate Szablon dokumentów
     * @param i_tablesDef Opis tablic
     * @param i_queryIds Lista identyfikatorów zapytań
     * @throws Exception Generowany wyjątek
     */
    public static void execute(AppParameter i_trans, AppParameter i_processId,
            AppParameter i_activityId,
            AppParameter i_docclassName,
            AppParameter i_documentTemplate,
            AppParameter i_tablesDef,
            AppParameter i_queryIds) throws Exception {
        // Passing null for the main-query list leaves vMainQueryIds empty, so no query can stop
        // generation and the document is created whenever the class and template exist.
        execute(i_trans, i_processId,
                i_activityId,
                i_docclassName,
                i_documentTemplate,
                i_tablesDef,
                i_queryIds,
                null);
    }

    /**
     * Jak wyzej, dodatkowo:<br>
     * i_mainQueryIds - lista identyfikatorów zapytań (rozdzielona ';'), od których wyników zależy
     * wygenerowanie dokumentu; gdy takie zapytanie nie zwróci danych, dokument nie jest generowany<br>
     *
     * @param i_mainQueryIds Lista identyfikatorów zapytań głównych
     * @throws Exception Generowany wyjątek
     */
    public static void execute(AppParameter i_trans, AppParameter i_processId,
            AppParameter i_activityId,
            AppParameter i_docclassName,
            AppParameter i_documentTemplate,
            AppParameter i_tablesDef,
            AppParameter i_queryIds,
            AppParameter i_mainQueryIds) throws Exception {
        log.debug("***************************P0010GenerateQueryDoc: START********************************");
        try {

            SharkTransaction t = (SharkTransaction) i_trans.the_value;
            String processId = (String) i_processId.the_value;
            String activityId = (String) i_activityId.the_value;

            log.debug("processId"+processId+ "activityId"+activityId);

            // Starts true, so with no main queries, or no queries at all, the document is
            // generated.
            boolean bGenerateDocument = true; // definiuje czy wygenerowac dokument

            String sDocClassName = (String) i_docclassName.the_value;
            String sTemplateName = (String) i_documentTemplate.the_value;
            String sTablesDef = (String) i_tablesDef.the_value;
            String sQueryIds = (String) i_queryIds.the_value;
            Vector<String> vMainQueryIds = new Vector<String>(); // glowne zapytania dla ktorych jest wazny warunek generacji dokumentu
            log.info("sDocClassName:" + sDocClassName
                    + ",sTemplateName:" + sTemplateName
                    + ",sTablesDef:" + sTablesDef
                    + ",sQueryIds:" + sQueryIds
                    + ",sMainQueryIds:" + i_mainQueryIds);

            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
            DocumentClass documentClass = documentClassService.getDocumentClass(
                    sDocClassName);

            DocumentTemplateService documentTemplateService = ServiceFactory.getDocumentTemplateService();
            DocumentTemplateTable documentTemplateTable = documentTemplateService.getByName(sTemplateName);

            // Both lookups run before either check. A missing class or template ends the call with
            // only a warning and no exception, so the workflow goes on without a document.
            if (documentClass == null) {
                log.warn("UWAGA: Klasa dokumentów nie istnieje:" + sDocClassName);
                return;
            }

            if (documentTemplateTable == null) {
                log.warn("UWAGA: Szablon dokumentów nie istnieje:" + sTemplateName);
                return;
            }

            // Ids are kept exactly as split, so they must match entries of sQueryIds character for
            // character, spaces included; "Q1;Q3" marks Q1 and Q3 as main queries.
            if (i_mainQueryIds != null) {
                String sMainQueryIds = (String) i_mainQueryIds.the_value;
                String[] asMainQueryIds = sMainQueryIds.split(";");
                for (String sMainQueryId : asMainQueryIds) {
                    vMainQueryIds.add(sMainQueryId);
                }
            }

            // alTables collects one column map per table, in numbering order, from both the static
            // definition and each query's tables_def.
            List<Map<String, String>> alTables = new ArrayList<Map<String, String>>();

            WfActivity wfActivity = SharkFunctions.getWfActivity(t, processId, activityId);

            HashMap<String, String> mapActivityCtx = (HashMap<String, String>) SharkFunctions.GetActivityContext(t, wfActivity);
            // formatowanie zmiennych
            formatProcessVariables(t, wfActivity, mapActivityCtx);
            // Formatting has already run, so table cells and query parameters see the formatted
            // values, such as real names instead of logins.
            Map<String, String> mTable = null;
            // iTableNo is shared by the static tables and every query's tables, so numbering never
            // restarts: two static tables use t1 and t2, and the first query table becomes t3.
            int iTableNo = 0;

            // A blank definition adds no static tables, and query tables are then numbered from
            // t1.
            if (StringUtils.isNotBlank(sTablesDef)) {
                log.info("sTablesDef:" + sTablesDef);
                // klucze kolumn tablicy:
                // t<tableNo>c<columnNo>h dla naglowka
                // t<tableNo>c<columnNo> dla wartosci w tabeli
                String[] asTableDef = sTablesDef.split(";");
                // Example: "A,B;C" puts t1c1h="A" and t1c2h="B" into the context with t1c1 and
                // t1c2 holding the values of A and B, then t2c1h="C" with t2c1 the value of C.
                // Headers go into the activity context, while cells go into the table map, and a
                // column with no matching variable gets a null cell.
                for (String sTableDef : asTableDef) {
                    mTable = new HashMap<String, String>();
                    iTableNo++;
                    int iColumnNo = 0;
                    String[] asTableColumn = sTableDef.split(",");
                    log.info("sTableDef:" + sTableDef);
                    log.info("asTableColumn:" + asTableColumn);
                    for (String sTableColumn : asTableColumn) {
                        iColumnNo++;
                        String sTableNo = "t" + iTableNo + "c" + iColumnNo;
                        mapActivityCtx.put(sTableNo + "h", sTableColumn);
                        mTable.put(sTableNo, mapActivityCtx.get(sTableColumn));
                    }
                    alTables.add(mTable);
                }

            }

            // Queries run one by one in the listed order; a failure in any of them aborts the
            // whole call through the outer catch.
            if (StringUtils.isNotBlank(sQueryIds)) {
                String[] asQueryIds = sQueryIds.split(";");
                for (String sQueryId : asQueryIds) {
                    HashMap<String, String> columnNames = new HashMap<String, String>(); // info - do ktorej zmiennej nalezy zapisac wartosc

                    HashMap<String, String> queryInfo = getQueryInfo(sQueryId);
                    String sQuery = queryInfo.get("query");

                    String sDnsName = queryInfo.get("dnsname");
                    Connection con = null;

                    // "local" in any letter case uses the application's own connection from
                    // DBManagement; the finally block repeats this test so the connection is
                    // released the matching way.
                    if (sDnsName.compareToIgnoreCase("local") == 0) {
                        con = DBManagement.ConnectToDB();
                    } else {
                        con = DriverManager.getConnection(queryInfo.get("dburl"),
                                queryInfo.get("dbusername"), queryInfo.get("dbpassword"));
                    }
                    PreparedStatement stat = null;
                    try {

                    // zmienne $nazwa$ w zapytaniu przekazywane jako parametry z wartosciami zmiennych procesu
                    List<String> queryParams = new ArrayList<String>();
                    // Rewrites sQuery and fills queryParams in placeholder order. Results of
                    // earlier queries are already in mapActivityCtx, so a later query can refer to
                    // them, for example with $Q1.ID$.
                    sQuery = bindQueryVariables(sQuery, mapActivityCtx, queryParams);
                    // czy zapytanie jest podstawowe??
                    boolean bCheckQuery = vMainQueryIds.contains(sQueryId);
                    boolean bFoundResults = false; // czy znaleziono dane, parametr biorac udzial w generacji dokumentu
                    // When dnsname is anything other than "local", con is opened from dburl with
                    // the stored credentials. A null dnsname already fails at the comparison above.
                    stat = con.prepareStatement(sQuery);
                    // JDBC parameters are numbered from 1, hence p + 1; every value is bound as a
                    // string.
                    for (int p = 0; p < queryParams.size(); p++) {
                        stat.setString(p + 1, queryParams.get(p));
                    }
                    log.debug("Query executing:" + sQuery);
                    // Closing stat later also closes this result set.
                    ResultSet rsWynik = stat.executeQuery();
                    ResultSetMetaData resultSetMetaData = rsWynik.getMetaData();
                    log.debug("Query executed");
                    // hmRow is created once per query, so all rows of a query accumulate into a
                    // single map rather than one map per row.
                    HashMap<String, String> hmRow = new HashMap<String, String>();
                    while (rsWynik.next()) {
                        bFoundResults = true;
                        // dane umieszczone w hmRow zapisywane są do kontekstu aktywnosci, aby mogly byc wlączane do tabelki
                        //odczyt kolumn
                        for (int i = 1; i < resultSetMetaData.getColumnCount() + 1; i++) {
                            String name = resultSetMetaData.getColumnName(i);
                            Object oValue = rsWynik.getObject(name);
                            log.debug("name:" + name + ", oValue:" + oValue);
                            // jak kilka wynikow w resultset, wartosci sa rozdzielone ';'
                            if (hmRow.containsKey(sQueryId + "." + name)) {
                                String sValue = hmRow.get(sQueryId + "." + name);
                                sValue += ";" + convertObjectToString(oValue);
                                hmRow.put(sQueryId + "." + name, sValue);
                            } else {
                                hmRow.put(sQueryId + "." + name, convertObjectToString(oValue));
                            }

                            // Maps the prefixed key back to the bare column name, which later
                            // becomes the header text of this query's tables.
                            columnNames.put(sQueryId + "." + name, name);
                        }
                    }

                    // Only queries listed as main can change the flag; an empty non-main query
                    // just adds nothing to the context.
                    if (bCheckQuery) { // gdy jest podstawowe pytanie to od niego zalezy czy dokument zostanie wygenerowany
                        if (bFoundResults) {
                            bGenerateDocument = true;
                        } else {
                            bGenerateDocument = false;
                        }
                    }

                    // If an exception is thrown between prepare and here, the statement and the
                    // connection are closed in the finally block below.
                    stat.close();
                    log.info("columnNames:" + columnNames);
                    //odczyt kolumn dla tabel
                    sTablesDef = queryInfo.get("tables_def");
                    mTable = null;
                    if (StringUtils.isNotBlank(sTablesDef)) {
                        String[] asTableDef = sTablesDef.split(";");
                        for (String sTableDef : asTableDef) {
                            mTable = new HashMap<String, String>();
                            iTableNo++;
                            int iColumnNo = 0;
                            String[] asTableColumn = sTableDef.split(",");
                            log.debug("sTableDef:" + sTableDef);
                            for (String sTableColumn : asTableColumn) {
                                iColumnNo++;
                                String sTableNo = "t" + iTableNo + "c" + iColumnNo;
                                // Example: with tables_def "AMT,DATE" on query Q1 as the third
                                // table, t3c1h becomes "AMT" and t3c1 the joined Q1.AMT values; a
                                // column absent from the results gives a null header and a null
                                // cell.
                                hmRow.put(sTableNo + "h", columnNames.get(sQueryId + "." + sTableColumn));
                                mTable.put(sTableNo, hmRow.get(sQueryId + "." + sTableColumn));
                            }
                            
                            // dodajemy tablice dynamiczne, aby zaczytane zostaly dane
                            alTables.add(mTable);
                        }
                    }
                    
                    // Merging after the tables are built puts the headers and all "queryId.column"
                    // values into the shared context, for the template and for the queries that
                    // follow.
                    mapActivityCtx.putAll(hmRow);

                    // The loop stops at the first empty main query, so later queries never run and
                    // the flag cannot become true again; the finally block still closes the
                    // statement and the connection.
                    if (!bGenerateDocument) {
                        log.warn("Query " + sQueryId + " is empty");
                        break;
                    }
                    } finally {
                        if (stat != null) {
                            stat.close();
                        }
                        if (sDnsName.compareToIgnoreCase("local") == 0) {
                            DBManagement.CloseConnection(con);
                        } else if (con != null) {
                            con.close();
                        }
                    }
                }
            } else {
                log.warn("External query is not defined");
            }

            if (bGenerateDocument) { // generujemy dokument

                HashMap<String, Object> hmOptionalParameters = new HashMap<String, Object>();

                hmOptionalParameters.put("variablesMarker", "$");

                // generacja dokumentów
                log.debug("pDocTemplate.getTemplatePath():" + documentTemplateTable.getTemplatePath());
                // The whole context, including table headers and query results, goes to the PDF
                // builder together with all table maps; a null id means nothing was stored and no
                // attachment is made.
                Long docId = PrepeareDoc.createPdfAndSaveInArchive(
                    documentTemplateTable.getTemplatePath(),
                    documentClass.getName(),
                    mapActivityCtx,
                    alTables,
                    hmOptionalParameters);
                log.debug("createPdfAndSaveInArchive end");
                if (docId != null) {
                    DocumentFinder df = FinderFactory.getDocumentFinder();
                    // The archived file id and the class id together locate the document record;
                    // when none is found nothing is attached and no actions run, though the
                    // success message is still logged.
                    WfDocument document = df.findByFileId(docId, documentClass.getId());
                    DocumentService documentService = ServiceFactory.getDocumentService();
                    if (document != null) {
                        // The document is attached as user "admin" before the class actions for
                        // CHANGE_PROCESS_DATA run, so those actions run after it is linked to the
                        // process and activity.
                        documentService.attachDocumentToProcess(
                                document, "admin", processId, activityId);
                        ServiceFactory.getDocumentClassActionService().executeProcessActions(
                                document,
                                DocumentEventTypes.CHANGE_PROCESS_DATA,
                                processId,
                                activityId);
                    }
                    log.debug("DocId = ".concat(String.valueOf(docId))
                            .concat(", dodano dokument do procesu"));
                } else {
                    log.warn("DocId = NULL, nie dodano dokumentu do procesu");
                }
            } else {
                log.warn("Query(ies) is empty - document is not generate.");
            }

            log.debug("****P0010GenerateQueryDoc: END** processId" + processId + "activityId" + activityId);
        } catch (Exception ex) {
            // Every failure, including SQL and lookup errors, is logged and rethrown with an
            // "Error in function:" prefix, so the calling workflow tool receives an exception.
            log.error(ex.getMessage(), ex);
            throw new Exception("Error in function:" + ex.getMessage(), ex);
        }

    }

    /*
     * zamiana zmiennych $nazwa$ w zapytaniu na parametry '?', wartosci dodawane do listy params
     */
    private static String bindQueryVariables(String sQuery, Map<String, String> mapVariables,
            List<String> params) {
        // Group 1 and group 3 capture an optional single quote before and after the placeholder,
        // and group 2 captures the name, which cannot contain '$', a quote or whitespace. Example:
        // "id='$custId$' and n=$n$" with custId 42 and n 7 gives "id=? and n=?" and params ["42",
        // "7"].
        Matcher matcher = Pattern.compile("('?)\\$([^$'\\s]+)\\$('?)").matcher(sQuery);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String sName = matcher.group(2);
            // An unknown name keeps its original text, quotes included, and adds no parameter, so
            // the count of '?' marks still matches params.
            if (!mapVariables.containsKey(sName)) {
                // quoteReplacement is needed because the matched text contains '$', which
                // appendReplacement would otherwise read as a group reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            Object oReplacement = mapVariables.get(sName);
            // A variable that is present but null is bound as an empty string.
            String sReplacement = "";
            if (oReplacement != null) {
                sReplacement = oReplacement.toString();
            }
            log.debug("sVariable:" + sName + ",sReplacement:" + sReplacement);
            params.add(sReplacement);
            String sOpen = matcher.group(1);
            String sClose = matcher.group(3);
            // Quotes are dropped only when they surround the placeholder on both sides; a lone
            // quote is kept, so "'$a$" becomes "'?".
            String sParam = (sOpen.length() > 0 && sClose.length() > 0) ? "?" : sOpen + "?" + sClose;
            matcher.appendReplacement(sb, Matcher.quoteReplacement(sParam));
        }
        // appendTail copies the text after the last match; a query with no placeholders comes back
        // unchanged and adds no parameters.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /*
     * zmiana wartosci danych - formatowanie
     */
    private static void formatProcessVariables(SharkTransaction t,
            WfActivity wfActivity,
            HashMap<String, String> mapActivityCtx) throws BaseException {
        // The process definition is found from the activity's process through its manager name,
        // the definition id from AdminMisc and the package that holds it; only that definition's
        // data fields drive the formatting below.
        AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();

        WfProcess wfProcess = wfActivity.container(t);
        String sMgrName = wfProcess.manager(t).name(t);

        org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(t, wfProcess);
        log.debug("sMgrName:" + sMgrName);
        String sMainMgrName = adminMisc.getProcessMgrProcDefId(t, sMgrName);
        log.debug("sMainMgrName:" + sMainMgrName);
        log.debug("pack:" + pack);
        WorkflowProcess wrkProcess = pack.getWorkflowProcess(sMainMgrName);
        log.debug("wrkProcess:" + wrkProcess);
        DataFields dataFileds = wrkProcess.getDataFields();
        Set<String> setVariableIds = mapActivityCtx.keySet();
        // Only context keys declared as data fields of this definition can change; any other key
        // passes through untouched. Values are replaced with put on keys that already exist.
        for (String sProcessVariableId : setVariableIds) {
            DataField dataField = dataFileds.getDataField(sProcessVariableId);
            log.debug("sProcessVariableId:" + sProcessVariableId);
            if (dataField != null) {
                DataType dtType = dataField.getDataType();
                // sType is the XPDL basic type name, such as FLOAT or STRING, and decides how an
                // AMOUNT value is read.
                String sType = dtType.getDataTypes()
                        .getBasicType()
                        .getType()
                        .toString();

                if (dataField != null) {
                    ExtendedAttributes extAttr = dataField.getExtendedAttributes();
                    if (extAttr != null) {
                        // EXTYPE USERNAME replaces a login with the real name from
                        // Tools.GetRealUserName; a blank login or a blank result leaves the value
                        // as it was.
                        if (extAttr.containsElement("EXTYPE")) {
                            ExtendedAttribute ea = extAttr.getFirstExtendedAttributeForName("EXTYPE");
                            // TYPE ktory powoduje ze wartosc jest zmieniana
                            String sValues = ea.getVValue();
                            log.debug("sValues:" + sValues);
                            if (sValues != null && sValues.compareToIgnoreCase("USERNAME") == 0) {
                                String sLogin = mapActivityCtx.get(sProcessVariableId);
                                if (StringUtils.isNotBlank(sLogin)) {
                                    String sRealName = Tools.GetRealUserName(sLogin);
                                    if (StringUtils.isNotBlank(sRealName)) {
                                        mapActivityCtx.put(sProcessVariableId, sRealName);
                                    }
                                }
                            }
                        }
                        if (extAttr.containsElement("SUBTYPE")) {
                            ExtendedAttribute ea = extAttr.getFirstExtendedAttributeForName("SUBTYPE");
                            // TYPE ktory powoduje ze wartosc jest zmieniana
                            String sValues = ea.getVValue();
                            log.debug("sValues:" + sValues);
                            log.debug("sType:" + sType);
                            // SUBTYPE AMOUNT reformats only FLOAT and STRING variables; values of
                            // other types are left as they are.
                            if (sValues != null && sValues.compareToIgnoreCase("AMOUNT") == 0) {
                                Object objVariableValue = mapActivityCtx.get(sProcessVariableId);
                                if (objVariableValue != null) {
                                    if (sType.compareToIgnoreCase("FLOAT") == 0) {
                                        // "0.00" is written when the value is not a Double or
                                        // cannot be formatted, so a failed conversion still
                                        // replaces the variable.
                                        String sNewVariableValue = "0.00";
                                        try {
                                            Double dbl = (Double)objVariableValue;
                                            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                                            decimalFormatSymbols.setDecimalSeparator('.');
                                            decimalFormatSymbols.setGroupingSeparator(' ');
                                            // Two decimals with groups of three separated by a
                                            // space: 1234567.5 becomes "1 234 567.50" and 0.456
                                            // becomes "0.46".
                                            Format floatFormat = new DecimalFormat("#,###,###,##0.00",
                                                    decimalFormatSymbols);
                                            sNewVariableValue = floatFormat.format(dbl);
                                            sNewVariableValue = sNewVariableValue.replace(',', '.');
                                            log.debug("objVariableValue:" + objVariableValue + ",sNewVariableValue:" + sNewVariableValue);
                                        } catch(Exception e) {
                                             log.warn("empty value for float in variable:" + sProcessVariableId);     
                                        }
                                        mapActivityCtx.put(sProcessVariableId, sNewVariableValue);
                                    }
                                    if (sType.compareToIgnoreCase("STRING") == 0) {
                                        String sVariableValue = (String) objVariableValue;
                                        if (StringUtils.isNotBlank(sVariableValue)) {
                                            // Limit -1 keeps trailing empty items, so "1000;abc;"
                                            // becomes "1 000.00;0.00;0.00": one formatted entry
                                            // per ';'-separated item, with unparseable items set
                                            // to "0.00".
                                            String[] asVariableValues = sVariableValue.split(";", -1);
                                            StringBuilder sbNewVariableValue = new StringBuilder();
                                            for (String sVariableTableValue : asVariableValues) {
                                                 String sNewVariableValue = "0.00";
                                              try {
                                             Double dbl = new Double(sVariableTableValue);
                                            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                                            decimalFormatSymbols.setDecimalSeparator('.');
                                            decimalFormatSymbols.setGroupingSeparator(' ');
                                            Format floatFormat = new DecimalFormat("#,###,###,##0.00",
                                                    decimalFormatSymbols);
                                            sNewVariableValue = floatFormat.format(dbl);
                                             sNewVariableValue = sNewVariableValue.replace(',', '.');
                                        log.debug("sVariableTableValue:" + sVariableTableValue + ",sNewVariableValue:" + sNewVariableValue);
                                              } catch(Exception e) {                                                     
                                                   log.warn("empty value for float in variable:" + sProcessVariableId);    
                                                    }
                                                // Joining with ';' keeps the same item count as the
                                                // input, so positions still line up with other
                                                // ';'-joined values.
                                                if (sbNewVariableValue.length() > 0) {
                                                    sbNewVariableValue.append(";");
                                                }
                                                sbNewVariableValue.append(sNewVariableValue);
                                            }
                                            mapActivityCtx.put(sProcessVariableId, sbNewVariableValue.toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the keys query_id, query, tables_def, dnsname, dburl, dbusername and dbpassword for
     * one stored query; an unknown id yields an empty map.
     */
    public static HashMap<String, String> getQueryInfo(String sQueryId) {
        LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
        HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
        HashMap<String, String> hmResult = new HashMap<String, String>();

        // The insertion order of this LinkedHashMap is the order in which row values are read by
        // index below, so row[i] belongs to the i-th key put here.
        hmQueryIds.put("query_id", StandardBasicTypes.STRING);
        hmQueryIds.put("query", StandardBasicTypes.STRING);
        hmQueryIds.put("tables_def", StandardBasicTypes.STRING);
        hmQueryIds.put("dnsname", StandardBasicTypes.STRING);
        hmQueryIds.put("dburl", StandardBasicTypes.STRING);
        hmQueryIds.put("dbusername", StandardBasicTypes.STRING);
        hmQueryIds.put("dbpassword", StandardBasicTypes.STRING);
        hmWhereCondition.put("query_id", sQueryId);
        Set<String> setQueryIds = hmQueryIds.keySet();
        String sQuery = "SELECT query_id, query, tables_def, dburl, dnsname, dbusername, dbpassword "
                + "FROM pm_cust_template_queries "
                + "WHERE query_id=(:query_id)";
        CreateQuery queryCreator = new CreateQuery();
        List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
        // brany jest tylko pierwszy wiersz wyniku
        Iterator<Object[]> rowIterator = result.iterator();
        if (rowIterator.hasNext()) {
            Object[] row = rowIterator.next();
            int i = 0;
            for (String sQueryIdsKeyIterator : setQueryIds) {
                Object column = row[i];
                if (sQueryIdsKeyIterator.compareTo("dbpassword") == 0) {
                    String sPassword = (String) column;
                    if (sPassword == null) {
                        sPassword = "";
                    }
                    // A stored password marked with the "enc_" prefix has the prefix stripped and
                    // is decrypted before being returned.
                    if (StringUtils.isNotBlank(sPassword) && sPassword.startsWith("enc_")) {
                        sPassword = sPassword.substring(4);
                        SecretKeySpec skeySpec = new SecretKeySpec(DesEncrypter.rawKey, "DES");
                        DesEncrypter encrypter = new DesEncrypter(skeySpec);
                        String decrypted = encrypter.decrypt(sPassword);
                        hmResult.put(sQueryIdsKeyIterator, decrypted);
                    } else {
                        // A password without the prefix is returned as read and then written back
                        // encrypted with "enc_" prepended, so the next lookup takes the decrypt
                        // branch. A null password stays null in the result, while the empty string
                        // is encrypted and stored in its place.
                        hmResult.put(sQueryIdsKeyIterator, (String) column);
                        {
                            // zapis zaszyfrowanego hasla w bazie
                            SecretKeySpec skeySpec = new SecretKeySpec(DesEncrypter.rawKey, "DES");
                            DesEncrypter encrypter = new DesEncrypter(skeySpec);
                            String encrypted = encrypter.encrypt(sPassword);
                            sPassword = "enc_" + encrypted;
                            String sQueryExec = "update pm_cust_template_queries SET dbpassword=(:dbpassword) WHERE query_id=(:query_id)";
                            LinkedHashMap<String, String> hmQueryValue = new LinkedHashMap<>();
                            hmQueryValue.put("dbpassword", sPassword);
                            hmWhereCondition.clear();
                            hmWhereCondition.put("query_id", sQueryId);
                            queryCreator.executeHibrenateQuery(sQueryExec, hmQueryValue, hmWhereCondition);
                        }
                    }
                } else {
                    hmResult.put(sQueryIdsKeyIterator, (String) column);
                }
                i++;
            }

        }

        return hmResult;
    }

    /**
     * Gives each result cell its string form: Double 1.5 becomes "1.5" and Long 7 becomes "7".
     */
    public static String convertObjectToString(Object oData) {
        String sValue;
        if (oData instanceof Boolean) {
            sValue = ((Boolean) oData).toString();
        } else if (oData instanceof Float) {
            sValue = ((Float) oData).toString();
        } else if (oData instanceof Double) {
            sValue = ((Double) oData).toString();
        } else if (oData instanceof Integer) {
            sValue = ((Integer) oData).toString();
        } else if (oData instanceof Long) {
            sValue = ((Long) oData).toString();
        } else {
            // Any other non-null type, such as a date or a decimal, is converted with its
            // toString(). A null value stays null.
            sValue = oData == null ? null : oData.toString();
        }
        return sValue;
    }

}
