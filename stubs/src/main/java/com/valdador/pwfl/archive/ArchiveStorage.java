/* Stand-in for the workflow platform (see README): the archive's storage: files with their bytes and version chains, the index tables pm_idx000<class id>, and the process links. Runs in the caller's transaction. */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ArchiveStorage {

    private static final Logger log = LoggerFactory.getLogger(ArchiveStorage.class);

    private static final String INDEX_TABLE_PREFIX = "pm_idx000";
    private static final String INDEX_COLUMN_PREFIX = "idx000";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @Autowired
    private SessionFactory sessionFactory;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    // Classes and their index tables

    public DocumentClass documentClass(Long documentClassId) {
        DocumentClass documentClass = documentClassId == null ? null : (DocumentClass) session().get(DocumentClass.class, documentClassId);
        if (documentClass == null) {
            throw new IllegalArgumentException("No document class with id " + documentClassId);
        }
        return documentClass;
    }

    @SuppressWarnings("unchecked")
    public List<DocumentClassIndex> indexesOf(Long documentClassId) {
        return session().createCriteria(DocumentClassIndex.class)
                .add(Restrictions.eq("documentClass.id", documentClassId))
                .addOrder(Order.asc("id"))
                .list();
    }

    private static String indexTable(Long documentClassId) {
        return INDEX_TABLE_PREFIX + documentClassId;
    }

    private static String indexColumn(Long indexId) {
        return INDEX_COLUMN_PREFIX + indexId;
    }

    private static IndexType typeOf(DocumentClassIndex index) {
        return index.getType() == null ? IndexType.STRING : index.getType();
    }

    private static String sqlType(IndexType type) {
        switch (type) {
            case LONG:
                return "BIGINT";
            case DOUBLE:
                return "DOUBLE PRECISION";
            case DATE:
                return "DATE";
            default:
                return "VARCHAR(4000)";
        }
    }

    private static Type hibernateType(IndexType type) {
        switch (type) {
            case LONG:
                return StandardBasicTypes.LONG;
            case DOUBLE:
                return StandardBasicTypes.DOUBLE;
            case DATE:
                return StandardBasicTypes.DATE;
            default:
                return StandardBasicTypes.STRING;
        }
    }

    /** Creates the class's index table and the columns of its indexes where they are missing. */
    private void ensureIndexTable(Long documentClassId, List<DocumentClassIndex> indexes) {
        String table = indexTable(documentClassId);
        Set<String> columns = new HashSet<String>();
        for (Object column : session().createSQLQuery("SELECT column_name FROM information_schema.columns "
                + "WHERE table_schema = current_schema() AND table_name = :table").setParameter("table", table).list()) {
            columns.add(String.valueOf(column).toLowerCase());
        }
        if (columns.isEmpty()) {
            session().createSQLQuery("CREATE TABLE IF NOT EXISTS " + table + " (id BIGSERIAL PRIMARY KEY, "
                    + "fileid BIGINT NOT NULL REFERENCES pm_files (id), expired INTEGER NOT NULL DEFAULT 0, "
                    + "expiretion_date DATE)").executeUpdate();
        }
        for (DocumentClassIndex index : indexes) {
            String column = indexColumn(index.getId());
            if (!columns.contains(column)) {
                session().createSQLQuery("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " "
                        + sqlType(typeOf(index))).executeUpdate();
            }
        }
    }

    /** Turns a value into the Java type stored for the index (Long, Double, Date or String). */
    private static Object toIndexValue(DocumentClassIndex index, Object value) {
        if (value == null) {
            return null;
        }
        IndexType type = typeOf(index);
        if (type == IndexType.STRING || type == IndexType.LIST) {
            return value.toString();
        }
        if (type == IndexType.DATE && value instanceof Date) {
            return value;
        }
        if (type == IndexType.DATE && value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        if (type == IndexType.LONG && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (type == IndexType.DOUBLE && value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            switch (type) {
                case LONG:
                    return Long.valueOf(text);
                case DOUBLE:
                    return Double.valueOf(text.replace(',', '.'));
                default:
                    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                    format.setLenient(false);
                    return format.parse(text.length() > DATE_FORMAT.length() ? text.substring(0, DATE_FORMAT.length()) : text);
            }
        } catch (NumberFormatException | ParseException e) {
            throw new IllegalArgumentException("Index " + index.getName() + " (id " + index.getId() + ", type " + type
                    + ") cannot take the value " + value, e);
        }
    }

    private static Map<Long, DocumentClassIndex> byId(List<DocumentClassIndex> indexes, Map<Long, Object> values) {
        Map<Long, DocumentClassIndex> result = new HashMap<Long, DocumentClassIndex>();
        for (DocumentClassIndex index : indexes) {
            result.put(index.getId(), index);
        }
        for (Long indexId : values.keySet()) {
            if (!result.containsKey(indexId)) {
                throw new IllegalArgumentException("The document class has no index with id " + indexId);
            }
        }
        return result;
    }

    private void insertIndexRow(Long documentClassId, Long fileId, Map<Long, Object> values) {
        List<DocumentClassIndex> indexes = indexesOf(documentClassId);
        byId(indexes, values);
        ensureIndexTable(documentClassId, indexes);
        StringBuilder columns = new StringBuilder("fileid");
        StringBuilder parameters = new StringBuilder(":fileid");
        for (DocumentClassIndex index : indexes) {
            columns.append(", ").append(indexColumn(index.getId()));
            parameters.append(", :v").append(index.getId());
        }
        SQLQuery insert = session().createSQLQuery("INSERT INTO " + indexTable(documentClassId) + " (" + columns
                + ") VALUES (" + parameters + ")");
        insert.setParameter("fileid", fileId, StandardBasicTypes.LONG);
        for (DocumentClassIndex index : indexes) {
            insert.setParameter("v" + index.getId(), toIndexValue(index, values.get(index.getId())), hibernateType(typeOf(index)));
        }
        insert.executeUpdate();
    }

    /** Writes the given index values (by index id) into the document's row. */
    public void updateIndexValues(Long documentClassId, Long documentId, Map<Long, Object> values) {
        if (values.isEmpty()) {
            return;
        }
        List<DocumentClassIndex> indexes = indexesOf(documentClassId);
        Map<Long, DocumentClassIndex> indexById = byId(indexes, values);
        ensureIndexTable(documentClassId, indexes);
        StringBuilder sets = new StringBuilder();
        for (Long indexId : values.keySet()) {
            sets.append(sets.length() == 0 ? "" : ", ").append(indexColumn(indexId)).append(" = :v").append(indexId);
        }
        SQLQuery update = session().createSQLQuery("UPDATE " + indexTable(documentClassId) + " SET " + sets + " WHERE id = :id");
        for (Map.Entry<Long, Object> value : values.entrySet()) {
            DocumentClassIndex index = indexById.get(value.getKey());
            update.setParameter("v" + index.getId(), toIndexValue(index, value.getValue()), hibernateType(typeOf(index)));
        }
        update.setParameter("id", documentId, StandardBasicTypes.LONG);
        if (update.executeUpdate() == 0) {
            throw new IllegalArgumentException("No document with id " + documentId + " in document class " + documentClassId);
        }
    }

    /** The index rows of the given files, by file id: [row id, value of each index in the order given, expired flag]. */
    private Map<Long, Object[]> readIndexRows(Long documentClassId, List<DocumentClassIndex> indexes, List<Long> fileIds) {
        ensureIndexTable(documentClassId, indexes);
        StringBuilder columns = new StringBuilder("id, fileid, expired");
        for (DocumentClassIndex index : indexes) {
            columns.append(", ").append(indexColumn(index.getId()));
        }
        SQLQuery select = session().createSQLQuery("SELECT " + columns + " FROM " + indexTable(documentClassId)
                + " WHERE fileid IN (:fileIds)");
        select.addScalar("id", StandardBasicTypes.LONG);
        select.addScalar("fileid", StandardBasicTypes.LONG);
        select.addScalar("expired", StandardBasicTypes.INTEGER);
        for (DocumentClassIndex index : indexes) {
            select.addScalar(indexColumn(index.getId()), hibernateType(typeOf(index)));
        }
        select.setParameterList("fileIds", fileIds, StandardBasicTypes.LONG);
        Map<Long, Object[]> rows = new HashMap<Long, Object[]>();
        for (Object result : select.list()) {
            Object[] row = (Object[]) result;
            Object[] values = new Object[indexes.size() + 2];
            values[0] = row[0];
            System.arraycopy(row, 3, values, 1, indexes.size());
            values[indexes.size() + 1] = row[2];
            rows.put((Long) row[1], values);
        }
        return rows;
    }

    private Map<Long, Object> indexValues(WfFile file) {
        Long documentClassId = documentClassIdOf(file);
        List<DocumentClassIndex> indexes = indexesOf(documentClassId);
        Object[] row = readIndexRows(documentClassId, indexes, Collections.singletonList(file.getId())).get(file.getId());
        Map<Long, Object> values = new HashMap<Long, Object>();
        for (int i = 0; row != null && i < indexes.size(); i++) {
            values.put(indexes.get(i).getId(), row[i + 1]);
        }
        return values;
    }

    // Documents

    private static Long documentClassIdOf(WfFile file) {
        DocumentClass documentClass = file.getDocumentClass();
        if (documentClass instanceof HibernateProxy) {
            return (Long) ((HibernateProxy) documentClass).getHibernateLazyInitializer().getIdentifier();
        }
        return documentClass.getId();
    }

    /** One document per file, in the order of the files; a file without an index row is left out. */
    public List<WfDocument> toDocuments(List<WfFile> files) {
        Map<Long, List<WfFile>> filesByClass = new LinkedHashMap<Long, List<WfFile>>();
        for (WfFile file : files) {
            Long documentClassId = documentClassIdOf(file);
            if (!filesByClass.containsKey(documentClassId)) {
                filesByClass.put(documentClassId, new ArrayList<WfFile>());
            }
            filesByClass.get(documentClassId).add(file);
        }
        Map<Long, WfDocument> documents = new HashMap<Long, WfDocument>();
        for (Map.Entry<Long, List<WfFile>> group : filesByClass.entrySet()) {
            List<DocumentClassIndex> indexes = indexesOf(group.getKey());
            List<Long> fileIds = new ArrayList<Long>();
            for (WfFile file : group.getValue()) {
                fileIds.add(file.getId());
            }
            Map<Long, Object[]> rows = readIndexRows(group.getKey(), indexes, fileIds);
            for (WfFile file : group.getValue()) {
                Object[] row = rows.get(file.getId());
                if (row == null) {
                    log.warn("File {} has no row in {}", file.getId(), indexTable(group.getKey()));
                    continue;
                }
                List<IndexInfo> infos = new ArrayList<IndexInfo>();
                for (int i = 0; i < indexes.size(); i++) {
                    DocumentClassIndex index = indexes.get(i);
                    infos.add(new IndexInfo(index.getId(), index.getName(), typeOf(index), row[i + 1]));
                }
                WfDocument document = new WfDocument((Long) row[0], group.getKey(), file, infos);
                document.setExpired(Integer.valueOf(1).equals(row[indexes.size() + 1]));
                documents.put(file.getId(), document);
            }
        }
        List<WfDocument> result = new ArrayList<WfDocument>();
        for (WfFile file : files) {
            if (documents.containsKey(file.getId())) {
                result.add(documents.get(file.getId()));
            }
        }
        return result;
    }

    public WfDocument toDocument(WfFile file) {
        List<WfDocument> documents = toDocuments(Collections.singletonList(file));
        if (documents.isEmpty()) {
            throw new IllegalStateException("File " + file.getId() + " has no document row");
        }
        return documents.get(0);
    }

    // Files, bytes and versions

    public WfFile file(Long fileId, String... fetch) {
        Criteria criteria = session().createCriteria(WfFile.class).add(Restrictions.idEq(fileId));
        for (String join : fetch) {
            criteria.setFetchMode(join, FetchMode.JOIN);
        }
        return (WfFile) criteria.uniqueResult();
    }

    public WfFile requiredFile(Long fileId) {
        WfFile file = fileId == null ? null : file(fileId);
        if (file == null) {
            throw new IllegalArgumentException("No file with id " + fileId);
        }
        return file;
    }

    public byte[] readData(Long fileId) {
        List<?> rows = session().createSQLQuery("SELECT data FROM pm_files WHERE id = :id")
                .addScalar("data", StandardBasicTypes.BINARY)
                .setParameter("id", fileId, StandardBasicTypes.LONG)
                .list();
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("No file with id " + fileId);
        }
        return rows.get(0) == null ? new byte[0] : (byte[]) rows.get(0);
    }

    private void writeData(Long fileId, InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("The document definition has no input stream");
        }
        byte[] data;
        try (InputStream stream = in) {
            data = stream.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        session().flush();
        session().createSQLQuery("UPDATE pm_files SET data = :data WHERE id = :id")
                .setParameter("data", data, StandardBasicTypes.BINARY)
                .setParameter("id", fileId, StandardBasicTypes.LONG)
                .executeUpdate();
    }

    private WfFile newestOf(WfFile file) {
        return file.getVersion() == null ? file : file.getVersion().getNewestFile();
    }

    public boolean isNewest(WfFile file) {
        return newestOf(file).getId().equals(file.getId());
    }

    /** All versions of the file's document, oldest first. */
    @SuppressWarnings("unchecked")
    public List<WfFile> versionsOf(WfFile file) {
        if (file.getVersion() == null) {
            return Collections.singletonList(file);
        }
        List<WfFile> files = new ArrayList<WfFile>();
        for (WfFileVersion version : (List<WfFileVersion>) session().createCriteria(WfFileVersion.class)
                .add(Restrictions.eq("newestFile.id", newestOf(file).getId()))
                .addOrder(Order.asc("version"))
                .list()) {
            files.add(version.getFile());
        }
        return files;
    }

    private WfFile saveFile(DocumentClass documentClass, String fileName, String description, String uploader,
            InputStream in, WfFile parent, String comment) {
        WfFile file = new WfFile();
        file.setDocumentClass(documentClass);
        file.setFileName(fileName);
        file.setDescription(description);
        file.setUploader(uploader);
        session().save(file);
        writeData(file.getId(), in);
        WfFileVersion version = new WfFileVersion();
        version.setFile(file);
        version.setParentFile(parent);
        version.setNewestFile(file);
        version.setVersion(parent == null || parent.getVersion() == null ? 1 : parent.getVersion().getVersion() + 1);
        version.setComment(comment);
        session().save(version);
        file.setVersion(version);
        return file;
    }

    /** Stores the definition's bytes as a file of the class (first version) with no index row yet. */
    public WfFile addBareFile(DocumentClass documentClass, DocumentDefinition definition) {
        return saveFile(documentClass, definition.getFileName(), definition.getDescription(),
                definition.getUserName(), definition.getInputStream(), null, null);
    }

    /** Makes the class's index table (and its index columns) where missing. */
    public void ensureIndexTable(Long documentClassId) {
        ensureIndexTable(documentClassId, indexesOf(documentClassId));
    }

    /** Adds the file's row to its class's index table with the values by index id; returns the row's (document's) id. */
    public Long addIndexRow(Long documentClassId, Long fileId, Map<Long, Object> values) {
        insertIndexRow(documentClassId, fileId, values);
        return ((Number) session().createSQLQuery("SELECT max(id) FROM " + indexTable(documentClassId) + " WHERE fileid = :fileid")
                .setParameter("fileid", fileId, StandardBasicTypes.LONG).uniqueResult()).longValue();
    }

    /** The file of a document (a row of its class's index table), or null. */
    public WfFile fileOfDocument(Long documentClassId, Long documentId) {
        ensureIndexTable(documentClassId, indexesOf(documentClassId));
        List<?> ids = session().createSQLQuery("SELECT fileid FROM " + indexTable(documentClassId) + " WHERE id = :id")
                .setParameter("id", documentId, StandardBasicTypes.LONG).list();
        return ids.isEmpty() ? null : file(((Number) ids.get(0)).longValue());
    }

    /** The document of the file when it is of that class and has its index row, or null. */
    public WfDocument documentOfFile(Long documentClassId, Long fileId) {
        WfFile file = fileId == null ? null : file(fileId);
        if (file == null || !documentClassIdOf(file).equals(documentClassId)) {
            return null;
        }
        List<WfDocument> documents = toDocuments(Collections.singletonList(file));
        return documents.isEmpty() ? null : documents.get(0);
    }

    /** Stores a new document (first version) with the definition's bytes and index values. */
    public WfFile addFile(DocumentClass documentClass, DocumentDefinition definition) {
        WfFile file = saveFile(documentClass, definition.getFileName(), definition.getDescription(),
                definition.getUserName(), definition.getInputStream(), null, null);
        Map<Long, Object> values = definition.getIndexes() == null ? new HashMap<Long, Object>() : definition.getIndexes();
        insertIndexRow(documentClass.getId(), file.getId(), values);
        return file;
    }

    /**
     * Stores the definition's bytes as the next version of the newest file current: name and
     * description default to the previous version's, index values are the previous version's with
     * the definition's on top, the process links move to the new version and the check-out ends.
     */
    public WfFile addVersion(WfFile current, DocumentDefinition definition, String comment) {
        if (!isNewest(current)) {
            throw new IllegalStateException("File " + current.getId() + " is not the newest version of its document");
        }
        String uploader = definition.getUserName() != null ? definition.getUserName()
                : current.getCheckedOutBy() != null ? current.getCheckedOutBy() : current.getUploader();
        WfFile file = saveFile(current.getDocumentClass(),
                definition.getFileName() != null ? definition.getFileName() : current.getFileName(),
                definition.getDescription() != null ? definition.getDescription() : current.getDescription(),
                uploader, definition.getInputStream(), current, comment);
        session().createQuery("UPDATE WfFileVersion v SET v.newestFile = :newest WHERE v.newestFile = :previous")
                .setParameter("newest", file)
                .setParameter("previous", current)
                .executeUpdate();
        if (current.getVersion() != null) {
            session().refresh(current.getVersion());
        }
        Map<Long, Object> values = indexValues(current);
        if (definition.getIndexes() != null) {
            values.putAll(definition.getIndexes());
        }
        insertIndexRow(documentClassIdOf(current), file.getId(), values);
        session().createQuery("UPDATE ProcessDocumentLink l SET l.fileId = :newest WHERE l.fileId = :previous")
                .setParameter("newest", file.getId())
                .setParameter("previous", current.getId())
                .executeUpdate();
        current.setCheckedOutBy(null);
        if (definition.getProcessId() != null) {
            attach(file, definition.getUserName(), definition.getProcessId(), null);
        }
        return file;
    }

    /** The newest file of the class with this name (attached to the process when one is given), or null. */
    public WfFile findNewestByName(Long documentClassId, String fileName, String processId) {
        Criteria criteria = session().createCriteria(WfFile.class, "file")
                .createAlias("file.version", "version")
                .add(Restrictions.eq("file.documentClass.id", documentClassId))
                .add(Restrictions.eq("file.fileName", fileName))
                .add(Restrictions.eqProperty("version.newestFile.id", "file.id"))
                .addOrder(Order.desc("file.id"))
                .setMaxResults(1);
        if (processId != null) {
            criteria.add(Subqueries.propertyIn("file.id", linkedFiles(processId)));
        }
        return (WfFile) criteria.uniqueResult();
    }

    /** Deletes every version of the file's document with its index rows, versions and process links. */
    public void deleteAllVersions(WfFile file) {
        List<WfFile> versions = versionsOf(file);
        List<Long> fileIds = new ArrayList<Long>();
        for (WfFile version : versions) {
            fileIds.add(version.getId());
        }
        Long documentClassId = documentClassIdOf(file);
        ensureIndexTable(documentClassId, indexesOf(documentClassId));
        session().flush();
        session().createQuery("DELETE FROM ProcessDocumentLink l WHERE l.fileId IN (:fileIds)")
                .setParameterList("fileIds", fileIds)
                .executeUpdate();
        session().createSQLQuery("DELETE FROM " + indexTable(documentClassId) + " WHERE fileid IN (:fileIds)")
                .setParameterList("fileIds", fileIds, StandardBasicTypes.LONG)
                .executeUpdate();
        for (WfFile version : versions) {
            if (version.getVersion() != null) {
                session().delete(version.getVersion());
            }
        }
        session().flush();
        for (WfFile version : versions) {
            session().delete(version);
        }
        session().flush();
    }

    // Process links

    private static DetachedCriteria linkedFiles(String processId) {
        return DetachedCriteria.forClass(ProcessDocumentLink.class)
                .add(Restrictions.eq("processId", processId))
                .setProjection(Projections.property("fileId"));
    }

    /** The files attached to the process, in the order they were stored. */
    @SuppressWarnings("unchecked")
    public List<WfFile> filesOfProcess(String processId, String... joins) {
        Criteria criteria = session().createCriteria(WfFile.class)
                .add(Subqueries.propertyIn("id", linkedFiles(processId)))
                .addOrder(Order.asc("id"));
        for (String join : joins) {
            criteria.setFetchMode(join, FetchMode.JOIN);
        }
        return criteria.list();
    }

    /**
     * Attaches the file to the process (in the activity, when one is given) unless a version of its document is
     * already (with no activity: in any).
     */
    public void attach(WfFile file, String userName, String processId, String activityId) {
        List<Long> fileIds = new ArrayList<Long>();
        for (WfFile version : versionsOf(file)) {
            fileIds.add(version.getId());
        }
        Criteria existing = session().createCriteria(ProcessDocumentLink.class)
                .add(Restrictions.in("fileId", fileIds))
                .add(Restrictions.eq("processId", processId));
        if (activityId != null) {
            existing.add(Restrictions.eq("activityId", activityId));
        }
        if (!existing.list().isEmpty()) {
            return;
        }
        ProcessDocumentLink link = new ProcessDocumentLink();
        link.setFileId(file.getId());
        link.setProcessId(processId);
        link.setActivityId(activityId);
        link.setAddedHere(activityId != null);
        link.setUserName(userName);
        session().save(link);
    }

    /** Removes every link between the process and any version of the file's document. */
    public void detach(WfFile file, String processId) {
        List<Long> fileIds = new ArrayList<Long>();
        for (WfFile version : versionsOf(file)) {
            fileIds.add(version.getId());
        }
        session().createQuery("DELETE FROM ProcessDocumentLink l WHERE l.processId = :processId AND l.fileId IN (:fileIds)")
                .setParameter("processId", processId)
                .setParameterList("fileIds", fileIds)
                .executeUpdate();
    }

    /** Removes the links between the activity of the process and any version of the file's document. */
    public void detachFromActivity(WfFile file, String processId, String activityId) {
        List<Long> fileIds = new ArrayList<Long>();
        for (WfFile version : versionsOf(file)) {
            fileIds.add(version.getId());
        }
        session().createQuery("DELETE FROM ProcessDocumentLink l WHERE l.processId = :processId AND l.activityId = :activityId "
                + "AND l.fileId IN (:fileIds)")
                .setParameter("processId", processId)
                .setParameter("activityId", activityId)
                .setParameterList("fileIds", fileIds)
                .executeUpdate();
    }

    /** The newest version of each document of the class, in the order stored. */
    @SuppressWarnings("unchecked")
    public List<WfFile> newestFilesOfClass(Long documentClassId) {
        return session().createCriteria(WfFile.class, "file")
                .createAlias("file.version", "version")
                .add(Restrictions.eq("file.documentClass.id", documentClassId))
                .add(Restrictions.eqProperty("version.newestFile.id", "file.id"))
                .addOrder(Order.asc("file.id"))
                .list();
    }
}
