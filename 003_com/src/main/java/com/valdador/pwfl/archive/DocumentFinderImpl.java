/*
 * Finds archived documents with native SQL against a per-class index table, pm_idx000 followed by
 * the document class id, joined to pm_files and, when asked, to pm_docclasses. Every lookup
 * funnels into the filter-list findByIndexes, including single fetches, the process and activity
 * listings and the expiry scan. That method builds the select, joins, where clause and ordering in
 * one StringBuilder, runs a separate count over the same filters, and turns each row into a
 * WfDocument through WfDocumentTransformer. The class's DocumentClassIndex rows, loaded on each
 * call, drive both the column mapping and the sort columns.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLQueryBuilder;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as documentFinder and marked primary, so it is chosen when several DocumentFinder
 * beans could be injected; the class-level transaction covers every public method.
 */
@Service("documentFinder")
@Primary
@Transactional
public class DocumentFinderImpl implements DocumentFinder {

    private static final Logger log = LoggerFactory.getLogger(DocumentFinderImpl.class);
    @Autowired
    private QueryExecutor qe;
    @Autowired
    private DocumentClassIndexFinder dcis;
    @Autowired
    private DocumentClassService dcs;
    @Autowired
    private FileFinder fileFinder;

    @Override
    public WfDocument getDocument(Long documentId, Long documentClassId) {

        return findByColumn(SimpleIndexFilter.DOCUMENTID_COLUMN, documentId, documentClassId);
    }

    @Override
    public WfDocument findByFileId(Long fileId, Long documentClassId) {
        return findByColumn(SimpleIndexFilter.FILEID_COLUMN, fileId, documentClassId);
    }

    /**
     * Wraps a single filter on the given column and returns the first match by document id, or
     * null when nothing matches.
     */
    private WfDocument findByColumn(Long column, Object value,
            Long documentClassId) {
        SimpleIndexFilter sif = new SimpleIndexFilter(column, value);
        List<IndexFilter> filters = new ArrayList<IndexFilter>();
        filters.add(sif);
        return findOneByIndexes(documentClassId, filters);
    }

    /**
     * Columns are read by name: the three fixed columns plus one per class index, named idx000
     * followed by the index id and typed through getIndexType. For example, a DATE index with id
     * 12 is read from column idx00012 as a date. These names must match the columns that idx.*
     * returns from the class table.
     */
    private void addScalars(SQLQuery sql, List<DocumentClassIndex> indexes) {

        sql.addScalar("id", StandardBasicTypes.LONG);
        sql.addScalar("expired", StandardBasicTypes.INTEGER);
        sql.addScalar("expiretion_date", StandardBasicTypes.DATE);
        for (DocumentClassIndex idx : indexes) {
            sql.addScalar("idx000" + idx.getId(), DocumentIndexQueryUtils.getIndexType(idx.getType()));
        }
    }

    /**
     * Must run after buildDocumentSelect so the joins follow the from clause; the left join keeps
     * files whose class row is missing.
     */
    private void buildJoins(StringBuilder query, String... joins) {
        query.append("join pm_files filetab on filetab.id=idx.fileid ");
        if (joinDocumentClass(joins)) {
            query.append("left join pm_docclasses dc on dc.id=filetab.docclassid ");
        }
    }

    /**
     * Hibernate expands the braced aliases into entity columns for the aliases registered later
     * with addEntity and addJoin, so {dc.*} is written only when that join is requested; for class
     * 7 this gives select idx.*, {filetab.*}  from pm_idx0007 idx.
     */
    private void buildDocumentSelect(StringBuilder query, Long documentClassId, String... joins) {
        query.append("select idx.*,");
        if (joinDocumentClass(joins)) {
            query.append(" {dc.*}, ");
        }
        query.append(" {filetab.*} ");
        query.append(" from pm_idx000");
        query.append(documentClassId);
        query.append(" idx ");

    }

    /**
     * Each map key is taken as an index id and its value becomes the filter value; the map's
     * iteration order sets the order of the conditions.
     */
    public CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        List<IndexFilter> filters = new ArrayList<IndexFilter>();
        for (Long id : indexes.keySet()) {
            SimpleIndexFilter sif = new SimpleIndexFilter(id, indexes.get(id));
            filters.add(sif);
        }
        return findByIndexes(documentClassId, filters, sorters, start, limit, joins);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        List<DocumentClassIndex> indexes = dcis.findByDocumentClass(documentClassId);
        StringBuilder query = new StringBuilder();
        buildDocumentSelect(query, documentClassId, joins);
        buildJoins(query, joins);
        if (CollectionUtils.isNotEmpty(indexFilters)) {
            query.append(" where ");
            SQLQueryBuilder.buildWhere(query, indexFilters);
        }
        // The count runs on the same tables and filters, without the page.
        SQLQuery count = qe.createSQLQuery("select count(*)" + query.substring(query.indexOf(" from pm_idx000")));
        SQLQueryBuilder.setFilterValues(count, indexFilters);
        // Sorters name indexes of the class; rows then follow the document id, so pages are stable.
        query.append(" order by ");
        // A sorter whose property matches no index name adds nothing, and a null list leaves only
        // idx.id; a DESC sorter on index 12 gives order by idx.idx00012 desc, idx.id.
        for (Sorter sorter : sorters != null ? sorters : new ArrayList<Sorter>()) {
            for (DocumentClassIndex idx : indexes) {
                if (idx.getName().equals(sorter.getProperty())) {
                    query.append("idx.idx000").append(idx.getId()).append(sorter.getDirection() == SortDirection.DESC ? " desc, " : " asc, ");
                }
            }
        }
        query.append("idx.id");
        log.debug("query: " + query.toString());
        SQLQuery sql = qe.createSQLQuery(query.toString());
        addScalars(sql, indexes);
        // Values are bound again because the count and the page are separate queries, each with
        // its own parameters.
        SQLQueryBuilder.setFilterValues(sql, indexFilters);
        // These registrations must use the aliases written by buildDocumentSelect, filetab always
        // and dc only with the documentClass join.
        sql.addEntity("filetab", WfFile.class);
        if (joinDocumentClass(joins)) {
            sql.addJoin("dc", "filetab.documentClass");
        }
        sql.setResultTransformer(new WfDocumentTransformer(indexes, documentClassId));
        // Null start and limit leave the query unpaged, which the expiry scan depends on.
        if (start != null) {
            sql.setFirstResult(start);
        }
        if (limit != null) {
            sql.setMaxResults(limit);
        }
        List list = sql.list();

        // The count is of every match, while the list holds only the page from start up to limit.
        CountedResult<WfDocument> result = new CountedResult(((Number) count.uniqueResult()).longValue(), list);
        return result;
    }

    /**
     * Only the exact string documentClass turns on the join; other names are ignored here.
     */
    private boolean joinDocumentClass(String[] joins) {
        for (String join : joins) {
            if (join.equals("documentClass")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for at most one row from offset 0 with no sorters, so the match with the lowest
     * document id wins; the count query still runs.
     */
    public WfDocument findOneByIndexes(Long documentClassId, List<IndexFilter> indexFilter) {
        CountedResult<WfDocument> result = findByIndexes(documentClassId, indexFilter, null, 0, 1);
        if (result.getData().isEmpty()) {
            return null;
        } else {
            return result.getData().get(0);
        }
    }

    @Override
    public List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins) {

        List<WfFile> files = fileFinder.getDocumentsFromActivity(processId, activityId, joins);
        List<WfDocument> documents = convertFilesToDocuments(files);
        return documents;
    }

    /**
     * Runs one lookup per file in that file's class table; a file with no index row adds null, so
     * the output keeps the input's size and order.
     */
    protected List<WfDocument> convertFilesToDocuments(List<WfFile> files) {
        List<WfDocument> documents = new ArrayList<WfDocument>();
        for (WfFile wfFile : files) {
            WfDocument doc = findByFileId(wfFile.getId(), wfFile.getDocumentClass().getId());
            documents.add(doc);
        }
        return documents;
    }

    @Override
    public List<WfDocument> getDocumentsFromProcess(String processId, String... joins) {

        List<WfFile> files = fileFinder.getDocumentsFromProcess(processId, joins);
        List<WfDocument> documents = convertFilesToDocuments(files);
        return documents;
    }

    public List<WfDocument> getDocumentsFromOpenedActivities(String processId, String... joins) {
        List<WfFile> files = fileFinder.getDocumentsFromOpenedActivities(processId, joins);
        List<WfDocument> documents = convertFilesToDocuments(files);
        return documents;
    }

    @Override
    public List<WfDocument> findExpiredDocuments() {
        List<IndexFilter> filters = new ArrayList<IndexFilter>();
        // Both conditions must hold: an expiration date before now and an expired flag still 0.
        // The date is taken once, so every class uses the same cutoff.
        SimpleIndexFilter sif = new SimpleIndexFilter(SimpleIndexFilter.EXPIRATION_DATE_COLUMN, new Date(), FilterOperator.LT);
        SimpleIndexFilter notExpired = new SimpleIndexFilter(SimpleIndexFilter.EXPIRED_COLUMN, 0, FilterOperator.EQ);
        filters.add(sif);
        filters.add(notExpired);

        List<WfDocument> expiredDocs = new ArrayList<WfDocument>();
        // Each class has its own index table, so the same filters run once per class, unpaged, and
        // the results are joined in class order.
        List<DocumentClass> docClasses = dcs.getAll(new String[0]);
        for (DocumentClass documentClass : docClasses) {
            expiredDocs.addAll(findByIndexes(documentClass.getId(), filters, null, null, null).getData());
        }
        return expiredDocs;
    }
}
