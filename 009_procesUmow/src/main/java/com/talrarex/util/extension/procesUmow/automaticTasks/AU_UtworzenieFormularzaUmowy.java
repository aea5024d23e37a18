/*
 * Builds an agreement form for a workflow process. It merges the process context into a DOCX
 * template, archives the result as a PDF and attaches it to the process and the current activity.
 * The engine invokes the static execute method. The path of the agreement-form template and the
 * archive class name are taken from engine properties when the class is first initialized.
 * Afterwards, the context map is written back unchanged by this code.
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

public class AU_UtworzenieFormularzaUmowy {
	
	/**
	 * Static initializer value from the Shark properties; it is fixed for as long as the class
	 * stays loaded.
	 */
	public static String sDOCXTemplate = Shark.getInstance().getProperties().getProperty("DOCXTemplatePATHForAgreementForm");
	public static String DOCUMENT_CLASS_NAME = Shark.getInstance().getProperties().getProperty("DOCUMENT_CLASS_NAME");
	public static Logger log = Logger.getLogger(AP_UtworzenieMetryczkiProjektu.class);

	public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction) throws Exception {

		// Casting happens before the try block, so a bad parameter type surfaces to the engine as
		// an exception.
		String sProcessId = (String) processId.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		String sActivityId = (String) activityId.the_value;

		try {
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego 'AP_Utworzenie Metryczki Projektu' ********************************** ");

			ProcessService processService = ServiceFactory.getProcessService();
			log.debug("********************************** Pobieram mape kontekstowa procesu ********************************** ");

			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			log.debug("********************************** Mapa kontekstowa pobrana poprawnie ********************************** ");

			// The generator receives "@" as its variable marker and a whichTables list of false,
			// true, false.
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


			// The template, the archive class and the context feed PDF generation; the returned id
			// identifies the archived file used in the attach call.
			Long archivePdfFileId = PrepeareDoc.createPdfAndSaveInArchive(sDOCXTemplate, DOCUMENT_CLASS_NAME, processContextMap, sProcessId, optionalParameters);
			DocumentService documentService = ServiceFactory.getDocumentService();
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			// The attachment class is always looked up by the literal "DOCX", independently of
			// DOCUMENT_CLASS_NAME.
			DocumentClass documentClass = documentClassService.getDocumentClass("DOCX");
			Long docClassId = documentClass.getId();

			// Links the archived document to this process and activity, recorded under the fixed
			// user "admin".
			documentService.attachDocumentToProcess(documentService.getDocument(archivePdfFileId).getId(), docClassId, "admin", sProcessId, sActivityId);
			
			// Persists the map that was handed to PrepeareDoc.
			processService.setProcessContext(sProcessId, processContextMap);

		} catch (Exception e) {
			// Exceptions are logged and swallowed, so the workflow activity completes even when no
			// document was produced or attached.
			log.error(e.getMessage(), e);

		}
	}

}
