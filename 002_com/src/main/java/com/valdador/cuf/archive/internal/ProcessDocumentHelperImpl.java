/*
 * Finds the documents attached to a process, either at a stage (every activity with a given
 * activity definition) or in one activity instance. Both public methods build the same Hibernate
 * criteria over WfFile and differ only in the activity filter. They run the criteria through the
 * file finder and then map each file to its document through the document finder. The optional
 * join names switch the named associations to eager join fetching.
 */
package com.valdador.cuf.archive.internal;

import com.valdador.cuf.archive.ProcessDocumentHelper;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessDocumentHelperImpl implements ProcessDocumentHelper {

	@Autowired
	private FileFinder fs;

	@Autowired
	private DocumentFinder df;

	@Override
	public List<WfDocument> getDocumentsAttachedInStage(String processId,
			String activityDefId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		// DISTINCT_ROOT_ENTITY collapses the repeated WfFile rows that the join to
		// activityDocuments yields when one file has several matching activity links.
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		dc.createAlias("activityDocuments", "activityDocuments");
		dc.createAlias("activityDocuments.process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		dc.createAlias("activityDocuments.activity", "activity");
		dc.add(Restrictions.eq("activity.activityDefinitionId",
				activityDefId));
		// Only links whose addedHere flag is true count, so a file linked to the activity without
		// that flag is left out.
		dc.add(Restrictions.eq("activityDocuments.addedHere", true));
		dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.file", "version.file",
				JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.newestFile", "version.newestFile",
				JoinType.LEFT_OUTER_JOIN);
		// Keeps only files that are the newest file of their version; SQL equality with null is
		// never true, so a file whose version columns come back null from the outer joins is
		// excluded as well.
		dc.add(Restrictions.eqProperty("version.file.id",
				"version.newestFile.id"));

		// Each name is an association path on WfFile that is loaded in the same query, for example
		// "documentClass"; an empty array leaves the criteria unchanged.
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		List<WfFile> files = fs.findByCriteria(dc);
		List<WfDocument> documents = convertFilesToDocuments(files);

		return documents;
	}

	/**
	 * Does one document lookup per file, keyed by the file id and its document class id, so the
	 * result keeps the order and size of the file list. Every file needs a document class, or this
	 * throws NullPointerException, and a null lookup result is added to the list as null.
	 */
	protected List<WfDocument> convertFilesToDocuments(List<WfFile> files) {

		List<WfDocument> documents = new ArrayList<WfDocument>();
		for (WfFile wfFile : files) {
			WfDocument doc = df.findByFileId(wfFile.getId(), wfFile
					.getDocumentClass().getId());
			documents.add(doc);
		}

		return documents;
	}

	@Override
	public List<WfDocument> getDocumentsAttachedInActivity(
			String processId, String activityId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		dc.createAlias("activityDocuments", "activityDocuments");
		dc.createAlias("activityDocuments.process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		dc.createAlias("activityDocuments.activity", "activity");
		// This is the only difference from the stage query: it matches a single activity by
		// activityId instead of every activity of one definition.
		dc.add(Restrictions.eq("activity.activityId", activityId));
		dc.add(Restrictions.eq("activityDocuments.addedHere", true));
		dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.file", "version.file",
				JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.newestFile", "version.newestFile",
				JoinType.LEFT_OUTER_JOIN);
		dc.add(Restrictions.eqProperty("version.file.id",
				"version.newestFile.id"));

		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		List<WfFile> files = fs.findByCriteria(dc);
		List<WfDocument> documents = convertFilesToDocuments(files);

		return documents;
	}

}
