/*
 * Generates a termination document for the current workflow process. It fills the DOCX template
 * named by the "DOCXTemplatePATHForTermination" property with the process context, archives the
 * generated PDF and attaches it to the process and the calling activity. The engine calls the
 * static execute method. The steps run strictly in sequence, and each depends on the one before
 * it: context read, options, PDF creation, lookup of the DOCX class, attachment and context
 * write-back.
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

public class WU_WygenerowanieSzablonuWypowiedzenia {
	


	/**
	 * The template path and the other static fields are resolved from Shark properties once, at
	 * class initialization.
	 */
	public static String sDOCXTemplate = Shark.getInstance().getProperties().getProperty("DOCXTemplatePATHForTermination");
	public static String sHTMLTemplate = Shark.getInstance().getProperties().getProperty("HTMLTemplatePath");
	public static String DOCUMENT_CLASS_NAME = Shark.getInstance().getProperties().getProperty("DOCUMENT_CLASS_NAME");
	public static Logger log = Logger.getLogger(WU_WygenerowanieSzablonuWypowiedzenia.class);

	public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction) throws Exception {
		// Parameter values are cast outside the try, so a type mismatch propagates out of execute
		// rather than being logged.
		String sProcessId = (String) processId.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		String sActivityId = (String) activityId.the_value;

		try {
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego 'AP_Utworzenie Metryczki Projektu' ********************************** ");

			ProcessService processService = ServiceFactory.getProcessService();
			log.debug("********************************** Pobieram mape kontekstowa procesu ********************************** ");

			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			log.debug("********************************** Mapa kontekstowa pobrana poprawnie ********************************** ");

			// Generator options: "variablesMarker" set to "@", and "whichTables" set to a list of
			// three booleans with only the middle one true.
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


			// Creates the PDF from the template and context, saves it in the archive and yields
			// its id for the attach step.
			Long archivePdfFileId = PrepeareDoc.createPdfAndSaveInArchive(sDOCXTemplate, DOCUMENT_CLASS_NAME, processContextMap, sProcessId, optionalParameters);
			DocumentService documentService = ServiceFactory.getDocumentService();
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			// The class for the attachment is fetched by the fixed name "DOCX";
			// DOCUMENT_CLASS_NAME is only passed to PDF creation.
			DocumentClass documentClass = documentClassService.getDocumentClass("DOCX");
			Long docClassId = documentClass.getId();

			// Attaches the archived document under the user "admin" to this process and this
			// activity.
			documentService.attachDocumentToProcess(documentService.getDocument(archivePdfFileId).getId(), docClassId, "admin", sProcessId, sActivityId);
			
			// Saves back the context map instance that was passed to the generator.
			processService.setProcessContext(sProcessId, processContextMap);

		} catch (Exception e) {
			// Errors are only logged; execute then returns normally with every step after the
			// failure skipped.
			log.error(e.getMessage(), e);

		}
	}

}
