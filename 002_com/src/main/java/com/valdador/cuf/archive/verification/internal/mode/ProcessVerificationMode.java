/*
 * Supplies the verifier with the documents the document finder returns for the whole process,
 * fetching each document's class; activityId is not used.
 */
package com.valdador.cuf.archive.verification.internal.mode;

import com.valdador.cuf.archive.verification.VerificationMode;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessVerificationMode implements VerificationMode {

	/**
	 * The logger is named after StageVerificationMode, so these messages fall under that logger's
	 * name and level settings.
	 */
	private static final Logger log = LoggerFactory.getLogger(StageVerificationMode.class);

	@Override
	public List<WfDocument> findDocuments(String processId, String activityId) {
		log.debug("Wyszukuje zadania dodane w procesie: " + processId);
		List<WfDocument> docs = FinderFactory.getDocumentFinder().getDocumentsFromProcess(processId,
				new String[] { "documentClass" });
		log.debug("Znaleziono " + docs.size() + " dokumentów podłączonych do procesu: " + processId);
		return docs;
	}

}
