/*
 * Fills a DOCX template with the current workflow process's context variables, stores the result
 * as a PDF in the document archive and attaches that document to the running process and activity.
 * The Shark engine calls the static execute method. The template path and document class name are
 * static fields read from engine properties. The steps run in a fixed order: read the context map,
 * build generator options, create and archive the PDF, look up the "DOCX" document class, attach
 * the document, then write the same context map back.
 */
package com.talrarex.util.extension.procesUmow.automaticTasks;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class AP_UtworzenieMetryczkiProjektu {

	/**
	 * Read once from the Shark engine properties when the class is first initialized, so a later
	 * change to the property is not seen by this field.
	 */
	public static String sDOCXTemplate = Shark.getInstance().getProperties().getProperty("DOCXTemplatePATHForProjectMetric");
	public static String DOCUMENT_CLASS_NAME = Shark.getInstance().getProperties().getProperty("DOCUMENT_CLASS_NAME");
	public static Logger log = Logger.getLogger(AP_UtworzenieMetryczkiProjektu.class);

	public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction) throws Exception {

		// These casts sit outside the try block, so a the_value of the wrong type throws out of
		// execute instead of being logged.
		String sProcessId = (String) processId.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		String sActivityId = (String) activityId.the_value;

		try {
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego 'AP_Utworzenie Metryczki Projektu' ********************************** ");

			ProcessService processService = ServiceFactory.getProcessService();
			log.debug("********************************** Pobieram mape kontekstowa procesu ********************************** ");

			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			log.debug("********************************** Mapa kontekstowa pobrana poprawnie ********************************** ");

			// Options for PrepeareDoc: the "@" marker under "variablesMarker" and a three-element
			// flag list under "whichTables" in which only the second entry is true.
			@SuppressWarnings("rawtypes")
			Map<String, Object> optionalParameters = new HashMap();
			@SuppressWarnings("rawtypes")
			ArrayList<Boolean> bList = new ArrayList<Boolean>();

			optionalParameters.put("variablesMarker", "@");
			bList.add(false);
			bList.add(true);
			bList.add(false);

			optionalParameters.put("whichTables", bList);

			log.debug("*************************Rozpoczynam przygotowanie wypelnionego pliku docx*************************");
			log.debug("*********Przy generowaniu wypełnionego pliku docx uzywam :" + sDOCXTemplate + "" + ", DOCUMENT CLASS NAME : " + DOCUMENT_CLASS_NAME + "*********");
			log.debug("*********processContextMap : " + processContextMap + ", sProcessid : " + sProcessId + " optionalParameters " + optionalParameters + "*********");


			// Returns the archive id of the generated PDF, which the attach step below needs.
			Long archivePdfFileId = PrepeareDoc.createPdfAndSaveInArchive(sDOCXTemplate, DOCUMENT_CLASS_NAME, processContextMap, sProcessId, optionalParameters);
			DocumentService documentService = ServiceFactory.getDocumentService();
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			// The class id used for the attachment comes from the fixed name "DOCX", not from
			// DOCUMENT_CLASS_NAME, which is used only for archiving.
			DocumentClass documentClass = documentClassService.getDocumentClass("DOCX");
			Long docClassId = documentClass.getId();

			// Attaches as the fixed user "admin" to both the process and the activity that ran
			// this task.
			documentService.attachDocumentToProcess(documentService.getDocument(archivePdfFileId).getId(), docClassId, "admin", sProcessId, sActivityId);
			
			// Writes back the same map object that PrepeareDoc received.
			processService.setProcessContext(sProcessId, processContextMap);

		} catch (Exception e) {
			// Any failure above is only logged, so execute returns normally and the later steps
			// are skipped; for example, nothing is attached or written back if PDF creation
			// throws.
			log.error(e.getMessage(), e);

		}
	}

}
