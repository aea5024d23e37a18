/* Stand-in for the workflow platform (see README): a search of a document class's documents (newest
 * versions) by the search form's rows: lines[0] is DocClassId with the class id, the other rows
 * an index id (VarName) and a value to find (VarValue; text indexes match ignoring case, with * as
 * a wildcard). The page is ordered by the chosen shown column (from 1), then by the added orders. */
package com.talrarex.database.files;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.archive.ArchiveStorage;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.DynaActionForm;
import org.springframework.jdbc.core.JdbcTemplate;

public class DocumentSearch {

    private final Long documentClassId;
    private final List<String> conditions = new ArrayList<String>();
    private final List<Object> arguments = new ArrayList<Object>();
    private final List<String> orders = new ArrayList<String>();
    private final int pageSize;
    private final int offset;

    private DocumentSearch(Long documentClassId, int pageSize, int offset) {
        this.documentClassId = documentClassId;
        this.pageSize = pageSize;
        this.offset = offset;
    }

    public static DocumentSearch buildFromDynaForm(DynaActionForm form, String userName, long rights, int sortOrderType, int sortColumnNr,
            int pageSize, int offset, boolean export, List<String[]> additionalColumns) {
        VariableListForm[] lines = (VariableListForm[]) form.get("lines");
        DocumentSearch search = new DocumentSearch(Long.valueOf(lines[0].VarValue.trim()), pageSize, offset);
        String table = search.getIndexesTableName();
        List<String> shown = new ArrayList<String>();
        for (int i = 1; i < lines.length && lines[i].VarName != null; i++) {
            String column = table + ".idx000" + Long.valueOf(lines[i].VarName.trim());
            if ("on".equalsIgnoreCase(lines[i].VarShow)) {
                shown.add(column);
            }
            String value = lines[i].VarValue;
            if (value != null && !value.trim().isEmpty()) {
                search.conditions.add("CAST(" + column + " AS VARCHAR) ILIKE ?");
                search.arguments.add(value.trim().replace("*", "%"));
            }
        }
        if (sortColumnNr > 0 && sortColumnNr <= shown.size()) {
            search.orders.add(shown.get(sortColumnNr - 1) + (sortOrderType == 1 ? " DESC" : " ASC"));
        }
        return search;
    }

    /** A search of the class's documents whose index values (by index id) equal the given ones, as text. */
    public static DocumentSearch buildFromIndexesMap(String userName, long rights, String documentClassId, java.util.HashMap<String, Object> indexes) {
        DocumentSearch search = new DocumentSearch(Long.valueOf(documentClassId), 0, 0);
        for (java.util.Map.Entry<String, Object> index : indexes.entrySet()) {
            search.conditions.add("CAST(" + search.getIndexesTableName() + ".idx000" + Long.valueOf(index.getKey()) + " AS VARCHAR) = ?");
            search.arguments.add(String.valueOf(index.getValue()));
        }
        return search;
    }

    /**
     * The documents attached to the process (newest versions) of the given classes, as the activity's documents: the
     * file name with the document's data; docIds, when not blank, names the file ids to keep (separated by ',' or ';').
     */
    public static List<com.talrarex.util.ActivityVariable> findDocumentsForProcess(String docIds, String processId, String activityId,
            String userName, List<com.talrarex.database.DocClassTable> docClasses) {
        java.util.Set<String> wanted = docIds == null || docIds.trim().isEmpty() ? null
                : new java.util.HashSet<String>(java.util.Arrays.asList(docIds.trim().split("\\s*[,;]\\s*")));
        java.util.Set<Long> classes = new java.util.HashSet<Long>();
        for (com.talrarex.database.DocClassTable docClass : docClasses) {
            classes.add(docClass.getId());
        }
        return HibernateUtil.inTransaction(session -> {
            ArchiveStorage storage = SpringContext.getBean(ArchiveStorage.class);
            List<com.talrarex.util.ActivityVariable> found = new ArrayList<com.talrarex.util.ActivityVariable>();
            for (WfDocument document : storage.toDocuments(storage.filesOfProcess(processId))) {
                if (!storage.isNewest(document.getFile()) || !classes.contains(document.getDocumentClassId())
                        || (wanted != null && !wanted.contains(String.valueOf(document.getFile().getId())))) {
                    continue;
                }
                com.talrarex.util.ActivityVariable variable = new com.talrarex.util.ActivityVariable(document.getFile().getFileName());
                variable.setExtendedDocumentData(new ExtendedDocumentData(document));
                found.add(variable);
            }
            return found;
        });
    }

    public String getIndexesTableName() {
        return "pm_idx000" + documentClassId;
    }

    /** Orders by the column (order type 1: descending). */
    public void addOrder(int orderType, String column) {
        orders.add(column + (orderType == 1 ? " DESC" : " ASC"));
    }

    private String from() {
        String table = getIndexesTableName();
        StringBuilder sql = new StringBuilder(" FROM " + table + " JOIN pm_file_versions ON pm_file_versions.fileid = " + table
                + ".fileid WHERE pm_file_versions.newestfileid = " + table + ".fileid");
        for (String condition : conditions) {
            sql.append(" AND ").append(condition);
        }
        return sql.toString();
    }

    private JdbcTemplate jdbc() {
        HibernateUtil.inTransaction(session -> {
            SpringContext.getBean(ArchiveStorage.class).ensureIndexTable(documentClassId);
            return null;
        });
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    public int count() {
        return jdbc().queryForObject("SELECT count(*)" + from(), Integer.class, arguments.toArray());
    }

    public List<ExtendedDocumentData> list() {
        String sql = "SELECT " + getIndexesTableName() + ".fileid" + from() + (orders.isEmpty() ? "" : " ORDER BY " + String.join(", ", orders))
                + (pageSize > 0 ? " LIMIT " + pageSize : "") + " OFFSET " + Math.max(offset, 0);
        List<Long> fileIds = jdbc().queryForList(sql, Long.class, arguments.toArray());
        return HibernateUtil.inTransaction(session -> {
            List<ExtendedDocumentData> documents = new ArrayList<ExtendedDocumentData>();
            for (Long fileId : fileIds) {
                WfDocument document = SpringContext.getBean(ArchiveStorage.class).documentOfFile(documentClassId, fileId);
                if (document != null) {
                    documents.add(new ExtendedDocumentData(document));
                }
            }
            return documents;
        });
    }
}
