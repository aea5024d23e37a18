/*
 * Supplies the verifier with the documents attached in one activity instance of a process,
 * fetching each document's class in the same query.
 */
package com.valdador.cuf.archive.verification.internal.mode;

import com.valdador.cuf.archive.verification.VerificationMode;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.archive.WfDocument;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityVerificationMode implements VerificationMode {

	/**
	 * The logger is named after StageVerificationMode, so these messages fall under that logger's
	 * name and level settings.
	 */
	private static final Logger log = LoggerFactory.getLogger(StageVerificationMode.class);

	@Override
	public List<WfDocument> findDocuments(String processId, String activityId) {
		log.debug("Wyszukuje dokumenty dodane w zadaniu: " + activityId);
		List<WfDocument> docs = CUFFactory.getProcessDocumentHelper().getDocumentsAttachedInActivity(processId,
				activityId, "documentClass");
		log.debug("Znaleziono " + docs.size() + " dokumentów podłączonych w zadaniu: " + activityId);
		return docs;
	}
}
