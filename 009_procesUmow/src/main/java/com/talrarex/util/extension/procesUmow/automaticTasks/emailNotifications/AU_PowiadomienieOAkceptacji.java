/*
 * Emails an acceptance notice to merit reviewers, project owners and every holder of the
 * legal-department and financial-director roles. execute loads the process context, builds a fixed
 * placeholder map and collects addresses through getPersonsFromContextMap. It then calls
 * SendTemplateEmail once per entry and finally writes the context map back. All errors inside the
 * try are logged instead of thrown.
 */
package com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications;

import com.talrarex.CUF.util.extension.SendTemplateEmail;
import com.talrarex.util.extension.procesUmow.tools.PUTools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class AU_PowiadomienieOAkceptacji {

	/**
	 * Template path comes from the engine property "AUPowiadomienieOAkceptacjiSzablon", read once
	 * at class initialization.
	 */
	public static String sHTMLTemplate = Shark.getInstance().getProperties().getProperty("AUPowiadomienieOAkceptacjiSzablon");
	public static String sEmailSubject = "AU- Powiadomienie o akceptacji";
	public static Logger log = Logger.getLogger(AU_PowiadomienieOAkceptacji.class);
	
	
	
	public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction)
			throws Exception {

		// Cast outside the try, so a wrong parameter type escapes execute.
		String sProcessId = (String) processId.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
	
		
		try {
			
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego 'AP_PowiadomienieOAkceptacji' ********************************** ");

			ProcessService processService = ServiceFactory.getProcessService();
			log.debug("********************************** Pobieram mape kontekstowa procesu ********************************** ");

			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			log.debug("********************************** Mapa kontekstowa pobrana poprawnie ********************************** ");
			
			
			// The fixed placeholder map is shared by every email sent below.
			HashMap<String, String> emailContentMap = new HashMap<String, String>();
			
			emailContentMap.put("@testowy_indeks1@", "Testowa zawartosc indeksu 1");
			emailContentMap.put("@testowy_indeks2@", "Testowa zawartosc indeksu2");

			
			ArrayList<String> usersListForNotification = getPersonsFromContextMap(processContextMap);
			log.debug("************** Rozpoczynam dzialanie funkcji przesyłającej powiadomienia e-mail***************");
			// Duplicates are not removed earlier, so someone found in two groups is emailed twice.
			for(String currentUser : usersListForNotification){
				SendTemplateEmail.Send(currentUser, sHTMLTemplate, sEmailSubject, emailContentMap);
			}
			
			log.debug("********************************** Podejmuje probe ustawienia mapy kontekstowej ********************************** ");
			processService.setProcessContext(sProcessId, processContextMap);
			log.debug("********************************** Mapa kontekstowa zostala ustawiona poprawnie ********************************** ");
			

		} catch (Exception e) {
			// An exception from any send stops the remaining sends and skips the context
			// write-back.
			log.error(e.getMessage(), e);

		}

	}
	
	/**
	 * Collects recipients in a fixed order: merit reviewers, project owners, legal-department role
	 * holders, then financial-director role holders. Example: opiniujacy_meryt "a;b",
	 * wlasciciel_projektu_log "c" and one user in each role give [a, b, c, legal, director].
	 */
	public static  ArrayList<String> getPersonsFromContextMap(Map<String, Object> processContextMap){
		
		ArrayList<String> alPersonToEmailNotification = new ArrayList<String>();
		// A missing key becomes the text "null", which the split below turns into the single entry
		// "null".
		String sSubstantivePerson = String.valueOf(processContextMap.get("opiniujacy_meryt"));
		String sProjectOwner = String.valueOf(processContextMap.get("wlasciciel_projektu_log"));
		// Splitting on ";" keeps inner empty strings, so "a;;b" yields a, "", b.
		String[] sSubstantivePersonArray = sSubstantivePerson.split(";");
		String[] sProjectOwnerArray = sProjectOwner.split(";");
		
		ArrayList<String> usersFromSubstansivePersonsArray = new ArrayList<String>();
		ArrayList<String> usersFromProjectOwnerArray = new ArrayList<String>();

		Collections.addAll(usersFromSubstansivePersonsArray, sSubstantivePersonArray);
		Collections.addAll(usersFromProjectOwnerArray, sProjectOwnerArray);
		
		
	
		// Role lookups use a fixed group and process code.
		ArrayList<String> usersFromLegalDepartment = PUTools.getPersonsWithRole("polfarmex", "pu", "proces_umowpudzial_prawny");
		// Both role lookups go through PUTools; their results are appended unchanged after the
		// context-derived names.
		ArrayList<String> usersWithRoleFinancialDirector = PUTools.getPersonsWithRole("polfarmex", "pu", "proces_umowpudyrektor_finansowy");
		alPersonToEmailNotification.addAll(usersFromSubstansivePersonsArray);
		alPersonToEmailNotification.addAll(usersFromProjectOwnerArray);
		alPersonToEmailNotification.addAll(usersFromLegalDepartment);
		alPersonToEmailNotification.addAll(usersWithRoleFinancialDirector);

		return alPersonToEmailNotification;
	}

}
