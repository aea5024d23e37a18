/*
 * Detaches from its process, then deletes the file of, the document with the earliest file date
 * among those attached to a workflow activity whose class matches the given class name. The class
 * is looked up once by name, and the activity's documents are scanned by comparing formatted file
 * dates as strings. The document service and file service are called only when a match is found.
 * Any exception is logged and rethrown wrapped in a RuntimeException, so the caller sees the
 * failure.
 */
package com.talrarex.util.extension.P0010;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0010DeleteMetryczka {
	public static Logger log = Logger.getLogger(P0010DeleteMetryczka.class);

	public static void execute(AppParameter io_docids, AppParameter i_dokument_type, AppParameter i_processId, AppParameter i_activityId) {
		log.debug("P0002DeleteAppendix ivnoked");
		
		try {
			String processId = (String) i_processId.the_value;
			String activityId = (String) i_activityId.the_value;
			String sDocClassName = (String) i_dokument_type.the_value;
			// Minute precision is enough because this pattern sorts as text in the same order as
			// time for four-digit years, so string comparison below works as date comparison.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// Sentinel greater than any formatted date: against "2014-03-05 10:20" the first
			// characters already differ ('9' > '2'), so the first matching document always
			// replaces it.
			String sMinDate = "9999-99-99";

			WfDocument wfDeleteDocIds = null;

			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			DocumentClass documentClass = documentClassService.getDocumentClass(sDocClassName, new String[] { "indexes" });

			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			List<WfDocument> docs = documentFinder.getDocumentsFromActivity(processId, activityId, new String[0]);

			// pick the oldest document of the given class
			for (WfDocument wfDocument : docs) {

				Long lActionDocClassId = documentClass.getId();

				// Compared with equals, so ids match by value rather than by boxed reference.
				if (wfDocument.getDocumentClassId().equals(lActionDocClassId)) {
					String sDocumentData = sdf.format(wfDocument.getFile().getFileDate());

					log.debug("FileID : " + wfDocument.getFile().getId() + " DocumentData:" + sDocumentData);

					// Strictly greater, so of two documents with the same minute the first one
					// seen is kept.
					if (sMinDate.compareToIgnoreCase(sDocumentData) > 0) {
						wfDeleteDocIds = wfDocument;
						sMinDate = sDocumentData;
					}

				}

			}

			// When no document of the class is attached, nothing is detached or deleted and the
			// method still finishes normally.
			if (wfDeleteDocIds != null) {
				DocumentService documentService = ServiceFactory.getDocumentService();
				// Detaching runs before deleting the file, so the process no longer refers to the
				// document whose file is removed.
				documentService.detachDocumentFromProcess(wfDeleteDocIds, processId);
				FileService fs = ServiceFactory.getFileService();
				fs.deleteFile(wfDeleteDocIds.getFile().getId());

			}
			log.debug("P0002DeleteAppendix finished OK");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}

	}

}
