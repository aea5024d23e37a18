/* Stand-in for the workflow platform (see README): the platform's data access helper: domains, the archive's
 * document classes, indexes and documents (over the archive stand-in, com.valdador.pwfl.archive),
 * named sequences, the users' saved search views, process searches and reports; a JDBC connection of its own
 * to the platform database, indexes by name and condition rights (pm_docclassconditions); when users took their
 * activities on (pm_activityacceptedtimes). */
package com.talrarex.database;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.DocumentData;
import com.talrarex.util.ReportResult;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportResults;
import com.valdador.pwfl.archive.ArchiveStorage;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.jdbc.core.JdbcTemplate;

public class DBManagement {

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    private static ArchiveStorage storage() {
        return SpringContext.getBean(ArchiveStorage.class);
    }

    private static Long number(String id) {
        return id == null || !id.trim().matches("\\d+") ? null : Long.valueOf(id.trim());
    }

    /**
     * Records that the activity was taken on now, its assignments accepted (accepted false clears both; the
     * activity's accepted column is its completion time).
     */
    public static void SaveAcceptedTime(String activityId, boolean accepted) {
        jdbc().update("UPDATE assignmentstable SET isaccepted = ? WHERE activityid = ?", accepted, activityId);
        jdbc().update("DELETE FROM pm_activityacceptedtimes WHERE activityid = ?", activityId);
        if (accepted) {
            jdbc().update("INSERT INTO pm_activityacceptedtimes (activityid, acceptedtime) VALUES (?, CURRENT_TIMESTAMP)", activityId);
        }
    }

    // Domains

    /** @return the domain with that id, or null */
    public DomainTable getDomain(String domainId) {
        if (domainId == null || !domainId.matches("\\d+")) {
            return null;
        }
        List<DomainTable> domains = jdbc().query(
                "SELECT id, domainname, url, userdnpattern FROM pm_domains WHERE id = ?",
                (rs, i) -> new DomainTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)),
                Long.valueOf(domainId));
        return domains.isEmpty() ? null : domains.get(0);
    }

    /** @return the domain of that name, or null */
    public DomainTable getDomainByName(String name) {
        List<DomainTable> domains = jdbc().query(
                "SELECT id, domainname, url, userdnpattern FROM pm_domains WHERE domainname = ?",
                (rs, i) -> new DomainTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)), name);
        return domains.isEmpty() ? null : domains.get(0);
    }

    // Document classes and indexes

    private static List<DocClassTable> docClasses(String where, Object... args) {
        return jdbc().query("SELECT id, docclassname, docclassindex, docclassindexpath FROM pm_docclasses " + where + " ORDER BY id",
                (rs, i) -> new DocClassTable(rs.getLong(1), rs.getString(2), rs.getString(3) == null ? "false" : rs.getString(3),
                        rs.getString(4) != null ? rs.getString(4)
                                : new File(System.getProperty("java.io.tmpdir"), "workflow-fulltext/" + rs.getLong(1)).getPath()),
                args);
    }

    /** @return the class with that id, or null */
    public static DocClassTable getDocClass(String docClassId) {
        Long id = number(docClassId);
        List<DocClassTable> classes = id == null ? new ArrayList<DocClassTable>() : docClasses("WHERE id = ?", id);
        return classes.isEmpty() ? null : classes.get(0);
    }

    public DocClassTable getDocClassByName(String name) {
        List<DocClassTable> classes = docClasses("WHERE docclassname = ?", name);
        return classes.isEmpty() ? null : classes.get(0);
    }

    public ArrayList<DocClassTable> GetAllDocClasses() {
        return new ArrayList<DocClassTable>(docClasses(""));
    }

    private static String typeName(String type) {
        switch (IndexType.valueOf(type == null ? "STRING" : type)) {
            case LONG:
                return "integer";
            case DOUBLE:
                return "float";
            case DATE:
                return "date";
            case LIST:
                return "list";
            default:
                return "string";
        }
    }

    private static List<IndexTable> indexes(String where, Object arg) {
        return jdbc().query("SELECT id, indexname, indextype, indexvalues FROM pm_docclassindexes WHERE " + where + " ORDER BY id",
                (rs, i) -> new IndexTable(rs.getLong(1), rs.getString(2), typeName(rs.getString(3)),
                        rs.getString(4) == null ? new String[0] : rs.getString(4).split("\\r?\\n")), arg);
    }

    /** @return the index with that id, or null */
    public static IndexTable getIndex(String indexId) {
        Long id = number(indexId);
        List<IndexTable> found = id == null ? new ArrayList<IndexTable>() : indexes("id = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The class's indexes in their order. */
    public static ArrayList<IndexTable> GetAllIndecies(String docClassId) {
        Long id = number(docClassId);
        return id == null ? new ArrayList<IndexTable>() : new ArrayList<IndexTable>(indexes("docclassid = ?", id));
    }

    // Documents

    /** The values of a map by index id (keys that are no index id, like "fileID", are left out). */
    private static Map<Long, Object> byIndexId(Map<String, Object> values) {
        Map<Long, Object> result = new LinkedHashMap<Long, Object>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (number(value.getKey()) != null) {
                result.put(number(value.getKey()), value.getValue());
            }
        }
        return result;
    }

    /** Saves the values by index id on the file's document, adding its row when the file has none; returns the document's id. */
    public static long SaveIndeciesToDB(HashMap<String, Object> values, DocClassTable docClass, long fileId) {
        return HibernateUtil.inTransaction(session -> {
            WfDocument document = storage().documentOfFile(docClass.getId(), fileId);
            if (document == null) {
                return storage().addIndexRow(docClass.getId(), fileId, byIndexId(values));
            }
            storage().updateIndexValues(docClass.getId(), document.getId(), byIndexId(values));
            return document.getId();
        });
    }

    public static long SaveIndeciesToDB(SharkTransaction st, HashMap<String, Object> values, DocClassTable docClass, long fileId) {
        return SaveIndeciesToDB(values, docClass, fileId);
    }

    public static boolean UpdateIndeciesToDB(HashMap<String, Object> values, String docClassId, String documentId) {
        try {
            HibernateUtil.inTransaction(session -> {
                storage().updateIndexValues(number(docClassId), number(documentId), byIndexId(values));
                return null;
            });
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The document of the file in the class, or null. */
    public static DocumentData GetDocumentByFileId(String docClassId, String fileId) {
        Long classId = number(docClassId);
        Long id = number(fileId);
        if (classId == null || id == null) {
            return null;
        }
        WfDocument document = HibernateUtil.inTransaction(session -> storage().documentOfFile(classId, id));
        return document == null ? null : new DocumentData(document);
    }

    /** The document with that id in the class, or null. */
    public DocumentData GetDocument(String docClassId, String documentId) {
        Long classId = number(docClassId);
        Long id = number(documentId);
        if (classId == null || id == null) {
            return null;
        }
        WfDocument document = HibernateUtil.inTransaction(session -> {
            WfFile file = storage().fileOfDocument(classId, id);
            return file == null ? null : storage().documentOfFile(classId, file.getId());
        });
        return document == null ? null : new DocumentData(document);
    }

    /**
     * The newest documents of the class whose index values meet the criteria (an index to the text
     * its value must contain; a blank text takes every value), stored from sFrom to sTo (yyyy-MM-dd,
     * blank for no bound); the user and the paging arguments are not used by the stand-in.
     */
    public static ArrayList<DocumentData> SearchDocClass(HashMap<IndexTable, String> criteria, String docClassId, String userName,
            String sFrom, String sTo, int a, int b, int c, int d, long e) {
        Long classId = number(docClassId);
        return HibernateUtil.inTransaction(session -> {
            ArrayList<DocumentData> found = new ArrayList<DocumentData>();
            for (WfFile file : storage().newestFilesOfClass(classId)) {
                String stored = file.getFileDate() == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(file.getFileDate());
                if (stored != null && (sFrom != null && !sFrom.trim().isEmpty() && stored.compareTo(sFrom.trim()) < 0
                        || sTo != null && !sTo.trim().isEmpty() && stored.compareTo(sTo.trim()) > 0)) {
                    continue;
                }
                WfDocument document = storage().documentOfFile(classId, file.getId());
                if (document == null) {
                    continue;
                }
                DocumentData data = new DocumentData(document);
                boolean matches = true;
                for (Map.Entry<IndexTable, String> criterion : criteria.entrySet()) {
                    if (criterion.getValue() == null || criterion.getValue().trim().isEmpty()) {
                        continue;
                    }
                    String value = null;
                    for (com.talrarex.util.IndexData index : data.getAlIndecies()) {
                        if (criterion.getKey().getId().equals(index.getId())) {
                            value = index.getValue();
                        }
                    }
                    matches &= value != null && value.contains(criterion.getValue().trim());
                }
                if (matches) {
                    found.add(data);
                }
            }
            return found;
        });
    }

    /** The class's actions for the event that the platform's own handlers run. */
    public static List<ActionTable> GetActionsByType(String docClassId, DocumentEventTypes eventType) {
        Long id = number(docClassId);
        List<ActionTable> actions = new ArrayList<ActionTable>();
        if (id == null) {
            return actions;
        }
        for (DocumentClassAction action : SpringContext.getBean(DocumentClassActionFinder.class).findByType(id, eventType)) {
            if (action.getHandlerType() != null) {
                actions.add(new ActionTable(action.getHandlerType()));
            }
        }
        return actions;
    }

    /** The stand-in engine keeps process variables in processdata only, so there is no copy to update. */
    public void SaveVariableValuesToDB(SharkTransaction st, Package pack, WfProcess process, Object activity) {
    }

    // Sequences

    /**
     * The named database sequence, made on first use. A new sequence counts 1 as given, so its first
     * next value is 2 (the callers take the value before it as the number).
     */
    private static String sequence(String name) {
        String sequence = name.replaceAll("[^A-Za-z0-9_]", "_").toLowerCase();
        jdbc().execute("CREATE SEQUENCE IF NOT EXISTS " + sequence + " START 2");
        return sequence;
    }

    /** The next value of a named database sequence, made on first use. */
    public static long getNextSequenceValue(String name) {
        return jdbc().queryForObject("SELECT nextval('" + sequence(name) + "')", Long.class);
    }

    /** The value the named sequence last gave (0 when it gave none yet). */
    public static long getCurrentSequenceValue(String name) {
        return jdbc().queryForObject("SELECT CASE WHEN is_called THEN last_value ELSE 0 END FROM " + sequence(name), Long.class);
    }

    // Saved search views

    private static List<UserSearchViewTable> views(String where, Object... args) {
        return jdbc().query("SELECT id, userid, viewname, viewdescr, source FROM pm_usersearchviews " + where + " ORDER BY id",
                (rs, i) -> new UserSearchViewTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)),
                args);
    }

    /** The user's saved views of the source ("all" for every source). */
    public ArrayList<UserSearchViewTable> GetAllUserSearchViewsForUserWithType(String userName, String source) {
        return new ArrayList<UserSearchViewTable>("all".equals(source) ? views("WHERE userid = ?", userName)
                : views("WHERE userid = ? AND source = ?", userName, source));
    }

    /** @return the view with that id, or null */
    public UserSearchViewTable getUserSearchView(String viewId) {
        Long id = number(viewId);
        List<UserSearchViewTable> found = id == null ? new ArrayList<UserSearchViewTable>() : views("WHERE id = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The search fields the view saved, in their positions. */
    public ArrayList<AdvanceSearchVariableTable> GetAllAdvanceSearchVariableInView(String viewId) {
        return new ArrayList<AdvanceSearchVariableTable>(jdbc().query(
                "SELECT name, active, value, value2, sorttype, position, uppercase FROM pm_advancesearchvariables "
                        + "WHERE viewid = ? ORDER BY position, name",
                (rs, i) -> new AdvanceSearchVariableTable(rs.getString(1), rs.getBoolean(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getInt(6), rs.getBoolean(7)),
                number(viewId)));
    }

    /**
     * How many processes the search finds: those of the definition named by field procDefId (all
     * when empty) whose variables, among the other fields with a value, hold that value.
     */
    public int getSizeAdavanceProcessSearch(AdvanceVariableForm[] fields, String userName) {
        StringBuilder sql = new StringBuilder("SELECT count(*) FROM processes p JOIN processdefinitions d ON d.name = p.processdefinition WHERE 1 = 1");
        List<Object> args = new ArrayList<Object>();
        for (AdvanceVariableForm field : fields) {
            if (field == null || field.getName() == null || field.getValue() == null || field.getValue().isEmpty()) {
                continue;
            }
            if (field.getName().equals("procDefId")) {
                sql.append(" AND d.processdefinitionid = ?");
                args.add(field.getValue());
            } else {
                sql.append(" AND EXISTS (SELECT 1 FROM processdata v WHERE v.processid = p.id AND v.variableid = ? AND v.value = ?)");
                args.add(field.getName());
                args.add(field.getValue());
            }
        }
        return jdbc().queryForObject(sql.toString(), Integer.class, args.toArray());
    }

    // Reports

    /** Runs the report's query with its filter values; one page of rows, ordered by the column number given (from 1). */
    public ReportResults ReportCreate(Report report, String userName, int pageSize, int offset, String orderType, String orderColumn) {
        List<Map<String, Object>> rows = report.run(jdbc());
        List<ReportResult> results = new ArrayList<ReportResult>();
        for (Map<String, Object> row : rows) {
            results.add(new ReportResult(row));
        }
        int column = number(orderColumn) == null ? 0 : number(orderColumn).intValue();
        if (column > 0) {
            results.sort((a, b) -> {
                String x = a.getAlVariables().get(column - 1).getValue();
                String y = b.getAlVariables().get(column - 1).getValue();
                int order = String.valueOf(x).compareTo(String.valueOf(y));
                return "1".equals(orderType) ? -order : order;
            });
        }
        int from = Math.min(Math.max(offset, 0), results.size());
        int to = pageSize > 0 ? Math.min(from + pageSize, results.size()) : results.size();
        return new ReportResults(results.size(), new ArrayList<ReportResult>(results.subList(from, to)));
    }

    /** A connection of its own to the platform database (auto-commit), or null when none can be had; the caller closes it. */
    public static java.sql.Connection ConnectToDB() {
        try {
            return DataSourceFactory.getDataSource().getConnection();
        } catch (java.sql.SQLException e) {
            org.apache.log4j.Logger.getLogger(DBManagement.class).error("No connection to the platform database", e);
            return null;
        }
    }

    public static void CloseConnection(java.sql.Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (java.sql.SQLException e) {
            org.apache.log4j.Logger.getLogger(DBManagement.class).error("Cannot close the connection", e);
        }
    }

    // Document templates

    /** @return the template of that name, or null */
    public DocumentTemplateTable getDocumentTemplateByName(String name) {
        return SpringContext.getBean(com.valdador.pwfl.archive.DocumentTemplateService.class).getByName(name);
    }

    /** @return the index of that name in the class, or null */
    public IndexTable getIndexByNameInDocClass(String docClassId, String indexName) {
        Long id = number(docClassId);
        List<IndexTable> found = id == null ? new ArrayList<IndexTable>()
                : jdbc().query("SELECT id, indexname, indextype, indexvalues FROM pm_docclassindexes WHERE docclassid = ? AND indexname = ?"
                        + " ORDER BY id", (rs, i) -> new IndexTable(rs.getLong(1), rs.getString(2), typeName(rs.getString(3)),
                                rs.getString(4) == null ? new String[0] : rs.getString(4).split("\\r?\\n")), id, indexName);
        return found.isEmpty() ? null : found.get(0);
    }

    /** @return the first index of that name (of any class), or null */
    public IndexTable getIndexByName(String name) {
        List<IndexTable> found = indexes("indexname = ?", name);
        return found.isEmpty() ? null : found.get(0);
    }

    public void addDocClassConditionProtection(DocClassConditionProtectionTable condition) {
        jdbc().update("INSERT INTO pm_docclassconditions (docclassid, resourceid, isgroup, type, value) VALUES (?, ?, ?, ?, ?)",
                Long.valueOf(condition.getDocClassId()), condition.getResourceId(), condition.getIsGroup(), condition.getType(),
                condition.getValue());
    }
}
