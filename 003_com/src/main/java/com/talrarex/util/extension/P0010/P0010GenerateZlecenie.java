package com.talrarex.util.extension.P0010;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.Tools;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0010GenerateZlecenie {

	/**
	 * Logger do logowania
	 */
	public static Logger log = Logger.getLogger(P0010GenerateZlecenie.class);

	/**
	 * Metoda generuje dokument z szablonu XML i dolacza go do procesu.
	 * 
	 * <br><br>
	 * Metoda musi mieć 5 parametrów wejściowych:<br>
	 * i_trans - transakcja<br> 
	 * i_processId - identyfikator procesu<br>
	 * i_activityId - identyfikator akcji<br>
	 * i_TemplateName - szablon dokumentów wykorzytywany do generowania<br>
	 * i_DocClassName - nazwa klasy dokumentów do utworzenia<br>
	 * 
	 * @param i_trans
	 *            Transakcja
	 * @param i_processId
	 *            Identyfikator procesu
	 * @param i_activityId
	 *            Identyfikator aktywności
	 * @param i_TemplateName
	 *            Szablon dokumentów
	 * @param i_DocClassName
	 *            Nazwa klasy dokumentów hurtowni archiwum
	 * @throws Exception
	 *             Generowany wyjątek
	 */
	public static void execute(AppParameter i_trans, AppParameter i_processId,
			AppParameter i_activityId, AppParameter i_TemplateName, AppParameter i_DocClassName) throws Exception {
		log.debug("***************************P0010GenerateZlecenie: START********************************");		
		try {
			SharkTransaction t = (SharkTransaction) i_trans.the_value;
			String processId = (String) i_processId.the_value;
			String activityId = (String) i_activityId.the_value;

			DBManagement dbm = new DBManagement();
			String sDocClassName = (String) i_DocClassName.the_value;
			String sTemplateName = (String) i_TemplateName.the_value;

			// The class and template are looked up by name. If either one is missing, the method
			// logs a warning and returns without generating anything or raising an error.
			DocClassTable pDocClass = dbm.getDocClassByName(sDocClassName);
			DocumentTemplateTable pDocTemplate = dbm
					.getDocumentTemplateByName(sTemplateName);

			if (pDocClass == null) {
				log.warn("UWAGA: Klasa dokument\u00f3w nie istnieje:"
						+ sDocClassName);
				return;
			}

			if (pDocTemplate == null) {
				log.warn("UWAGA: Szablon dokument\u00f3w nie istnieje:"
						+ sTemplateName);
				return;
			}

			Map<String, Map<String, Object>> additionalMap = new HashMap<String, Map<String, Object>>();
			// The document is added as user "admin" with an empty additional parameter and an
			// empty additional map, so only the process data fills the XML template.
			Tools.AddDocumentFromXMLTemplate(t, processId, activityId, pDocClass
					.getId().toString(), pDocTemplate.getId().toString(),
					"", additionalMap, "admin");

		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
			// The error is rethrown wrapped, so the calling activity fails instead of continuing
			// silently.
			throw new Exception("Error during processing P0010GenerateZlecenie:"+ex.getMessage(),ex);
		}

	}

}
