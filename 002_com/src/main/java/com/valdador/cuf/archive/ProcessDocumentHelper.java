package com.valdador.cuf.archive;

import com.valdador.pwfl.archive.WfDocument;

import java.util.List;

/**
 * Finds documents attached to a process, either across every task of one stage or within a single
 * task.
 */
public interface ProcessDocumentHelper {

	/**
	 * Pobranie dokumentów podłączonych na etapie
	 *
	 * @param processId
	 * @param activityDefId
	 * @param joins
	 *            - powiązane modele do pobrania
	 * @return
	 */
	public List<WfDocument> getDocumentsAttachedInStage(String processId, String activityDefId,
			String... joins);

	/**
	 * Pobranie dokumentów podłączonych w zadaniu
	 * 
	 * @param processId
	 * @param activityId
	 * @param joins
	 *            - powiązane modele do pobrania
	 * @return
	 */
	public List<WfDocument> getDocumentsAttachedInActivity(String processId, String activityId, String... joins);

}
