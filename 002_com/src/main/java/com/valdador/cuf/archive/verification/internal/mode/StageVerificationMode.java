/*
 * Supplies the verifier with the documents attached at the stage of the given activity. The
 * activity is loaded only to read its definition id. The result holds documents added in any
 * activity of the process with that definition, with their class fetched.
 */
package com.valdador.cuf.archive.verification.internal.mode;

import com.valdador.cuf.archive.verification.VerificationMode;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StageVerificationMode implements VerificationMode {

	private static final Logger log = LoggerFactory.getLogger(StageVerificationMode.class);

	@Override
	public List<WfDocument> findDocuments(String processId, String activityId) {
		// If the service returns null for an unknown activity, the next line throws
		// NullPointerException.
		Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId, new String[] {});
		String activityDefId = activity.getActivityDefinitionId();
		log.debug("Wyszukuje dokumenty dodane na etapie: " + activityDefId);
		List<WfDocument> docs = CUFFactory.getProcessDocumentHelper().getDocumentsAttachedInStage(processId,
				activityDefId, "documentClass");
		log.debug("Znaleziono " + docs.size() + " dokumentów podłączonych na etapie: " + activityDefId);
		return docs;
	}

}
