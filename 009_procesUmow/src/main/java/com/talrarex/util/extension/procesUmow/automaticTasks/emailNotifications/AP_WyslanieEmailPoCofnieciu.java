/*
 * Sends a templated notification email to people picked from the process context, according to the
 * stage the process was sent back from. execute reads the context map, builds a fixed placeholder
 * map and asks getPersonsFromContextMap for recipients. It then sends one email per list entry,
 * using the same template, subject and placeholder map each time. At the end it writes the context
 * map back. If the stage matches none of the known values, the list is empty, no email is sent,
 * and the context is still written back.
 */
package com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications;

import com.talrarex.CUF.util.extension.SendTemplateEmail;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class AP_WyslanieEmailPoCofnieciu {
	

	/**
	 * The HTML template path is read from the engine property "APWyslanieEmailPoCofnieciu" once,
	 * when the class is first initialized.
	 */
	public static String sHTMLTemplate = Shark.getInstance().getProperties().getProperty("APWyslanieEmailPoCofnieciu");
	public static String sEmailSubject = "AP - Wysłanie Email Po Cofnieciu";
	public static Logger log = Logger.getLogger(AP_WyslanieEmailPoCofnieciu.class);
	
	public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction)
			throws Exception {

		// The cast is outside the try block, so a non-String process id throws out of execute.
		String sProcessId = (String) processId.the_value;
	
		try {
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego 'AP_Wyslanie Email Po Cofnieciu' ********************************** ");

			ProcessService processService = ServiceFactory.getProcessService();
			log.debug("********************************** Pobieram mape kontekstowa procesu ********************************** ");

			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			log.debug("********************************** Mapa kontekstowa pobrana poprawnie ********************************** ");
			
			
			// Keys are placeholder tokens wrapped in "@"; the same map is reused for every
			// recipient.
			HashMap<String, String> emailContentMap = new HashMap<String, String>();
			
			emailContentMap.put("@testowy_indeks1@", "Testowa zawartosc indeksu 1");
			emailContentMap.put("@testowy_indeks2@", "Testowa zawartosc indeksu2");

			
			ArrayList<String> usersListForNotification = getPersonsFromContextMap(processContextMap);
			log.debug("************** Rozpoczynam dzialanie funkcji przesyłającej powiadomienia e-mail***************");
			// Sends one email per list entry, so a person listed twice receives two emails.
			for(String currentUser : usersListForNotification){
				SendTemplateEmail.Send(currentUser, sHTMLTemplate, sEmailSubject, emailContentMap);
			}
			

			
			log.debug("********************************** Podejmuje probe ustawienia mapy kontekstowej ********************************** ");
			processService.setProcessContext(sProcessId, processContextMap);
			log.debug("********************************** Mapa kontekstowa zostala ustawiona poprawnie ********************************** ");

		} catch (Exception e) {
			// A failure in any send is logged and ends the loop, so the remaining recipients get
			// no email and the context is not written back.
			log.error(e.getMessage(), e);

		}

	}
	
	/**
	 * Chooses recipients from the stage in "etap_cofniecia". The values are fixed, so at most one
	 * branch matches. Example: for "ap__akceptacja_df" the list becomes [opiniujacy_meryt,
	 * wlasciciel_projektu, ap_adf_wykonawca].
	 */
	public static  ArrayList<String> getPersonsFromContextMap(Map<String, Object> processContextMap){
		
		ArrayList<String> alPersonToEmailNotification = new ArrayList<String>();
		// String.valueOf turns a missing key into the text "null", so the equals checks below
		// never throw.
		String sTaskFromWithdrawal = String.valueOf(processContextMap.get("etap_cofniecia"));
		String sMeroticalPerson = String.valueOf(processContextMap.get("opiniujacy_meryt"));
		String sAgreementOwner = String.valueOf(processContextMap.get("wlasciciel_projektu"));
		
			// Either stage value yields the same two recipients.
			if(sTaskFromWithdrawal.equals("ap__akceptacja_dzialu_p") || sTaskFromWithdrawal.equals("au__akceptacja_dzialu_p")){
				alPersonToEmailNotification.add(sMeroticalPerson);
				alPersonToEmailNotification.add(sAgreementOwner);
			}
		
			if(sTaskFromWithdrawal.equals("ap__akceptacja_df")){
				String sPersonFromLegalDepartment = String.valueOf(processContextMap.get("ap_adf_wykonawca"));
				alPersonToEmailNotification.add(sMeroticalPerson);
				alPersonToEmailNotification.add(sAgreementOwner);
				alPersonToEmailNotification.add(sPersonFromLegalDepartment);
			}
			
			if(sTaskFromWithdrawal.equals("au__akceptacja_df")){
				String sPersonFromLegalDepartment = String.valueOf(processContextMap.get("au_adf_wykonawca"));
				alPersonToEmailNotification.add(sMeroticalPerson);
				alPersonToEmailNotification.add(sAgreementOwner);
				alPersonToEmailNotification.add(sPersonFromLegalDepartment);	
			}
			
			
			// Produces four entries: the merit reviewer, the owner, and the value of
			// "au_adf_wykonawca" in both the third and the fourth slot.
			if(sTaskFromWithdrawal.equals("au__akceptacja_zarzadu")){
				String sPersonFromLegalDepartment = String.valueOf(processContextMap.get("au_adf_wykonawca"));
				String sPersonFromFinancialDepartment = String.valueOf(processContextMap.get("au_adf_wykonawca"));				
				alPersonToEmailNotification.add(sMeroticalPerson);
				alPersonToEmailNotification.add(sAgreementOwner);
				alPersonToEmailNotification.add(sPersonFromLegalDepartment);	
				alPersonToEmailNotification.add(sPersonFromFinancialDepartment);	
			}
			// Like the branch above, but the third and fourth entries come from
			// "ap_adf_wykonawca".
			if(sTaskFromWithdrawal.equals("ap__akceptacja_zarzadu")){
				String sPersonFromLegalDepartment = String.valueOf(processContextMap.get("ap_adf_wykonawca"));
				String sPersonFromFinancialDepartment = String.valueOf(processContextMap.get("ap_adf_wykonawca"));				
				alPersonToEmailNotification.add(sMeroticalPerson);
				alPersonToEmailNotification.add(sAgreementOwner);
				alPersonToEmailNotification.add(sPersonFromLegalDepartment);	
				alPersonToEmailNotification.add(sPersonFromFinancialDepartment);	
			}
		return alPersonToEmailNotification;
	}

}
