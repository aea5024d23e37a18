/*
 * Sends a templated email to a set of recipients chosen from the process context. The stage value
 * under "etap_cofniecia" decides who gets it. execute loads the context through ProcessService and
 * asks getPersonsFromContextMap for the recipient list. It then calls SendTemplateEmail.Send once
 * per recipient with the same template, subject and placeholder map, and finally writes the
 * context back. Any exception inside that sequence is logged and not rethrown, so the workflow
 * engine sees the task as completed.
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

public class AU_WyslanieEmailPoCofnieciu {
    /**
     * Read once when the class loads, from the Shark properties key "AUWyslanieEmailPoCofnieciu".
     * If the key is absent, Properties.getProperty yields null, and that null is passed to every
     * send.
     */
    public static String sHTMLTemplate = Shark.getInstance().getProperties().getProperty("AUWyslanieEmailPoCofnieciu");    
    public static String sEmailSubject = "AU - Wysłanie Email Po Cofnieciu";
    public static Logger log = Logger.getLogger(AU_WyslanieEmailPoCofnieciu.class);
    
    public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction)throws Exception{
                
        // The cast runs before the try block, so a non-String value surfaces to the caller as a
        // ClassCastException instead of being logged.
        String sProcessId = (String) processId.the_value;
        
        try{            
            log.debug("********************************** Rozpoczynam działanie zadania automatycznego 'AP_Wyslanie Email Po Cofnieciu' ********************************** ");
            ProcessService ps =  ServiceFactory.getProcessService();
            log.debug("********************************** Pobieram mape kontekstowa procesu ********************************** ");
            Map<String, Object> ctx = ps.getProcessContext(sProcessId);
            log.debug("********************************** Mapa kontekstowa pobrana poprawnie ********************************** ");
            
            // Placeholder keys delimited by @ paired with fixed text. The one map instance is
            // shared by every send in the loop below.
            HashMap <String ,String> emailContentMap = new HashMap <>();
                emailContentMap.put("@testowy_indeks1@","Testowa zawartosc indeksu 1");
                emailContentMap.put("@testowy_indeks2@","Testowa zawartosc indeksu2");
            
            ArrayList<String> usersListForNotification = getPersonsFromContextMap(ctx);            
            
            log.debug( "************** Rozpoczynam dzialanie funkcji przesyłającej powiadomienia e-mail***************");
                
            // Sends go in list order, and an entry that appears twice is mailed twice. If one send
            // throws, control jumps to the catch, so later recipients get nothing and the context
            // is not written back.
            for(String currentUser: usersListForNotification){
                SendTemplateEmail.Send(currentUser,sHTMLTemplate, sEmailSubject, emailContentMap);
            }
            
            log.debug("********************************** Podejmuje probe ustawienia mapy kontekstowej ********************************** ");
            // ctx is not modified anywhere in this method, so the map read earlier is stored back
            // as it was.
            ps.setProcessContext(sProcessId, ctx);
            log.debug("********************************** Mapa kontekstowa zostala ustawiona poprawnie ********************************** ");
            
        }catch(Exception e){
            // Logging here swallows the failure, so execute only throws for problems raised before
            // the try.
            log.error(e.getMessage(), e);
        }        
    }
    
    /**
     * Builds the recipient list from context values, keyed by the stage name in "etap_cofniecia".
     * The stage names tested are all different, so at most one branch adds entries. An unmatched
     * stage returns an empty list, and then no email is sent. Example: "ap__akceptacja_dzialu_p"
     * yields two entries, the values of "opiniujacy_meryt" and "wlasciciel_projektu".
     */
    public static ArrayList<String> getPersonsFromContextMap(Map<String, Object> ctx){
        
        ArrayList<String> alPersonToEmailNotification = new ArrayList<>();
                
        // String.valueOf turns a missing key into the text "null". The equals checks below
        // therefore never throw, and a missing person key enters the list as "null".
        String sTaskFromWithdrawal = String.valueOf(ctx.get("etap_cofniecia"));
        String sMeroticalPerson = String.valueOf(ctx.get("opiniujacy_meryt"));
        String sAgreementOwner = String.valueOf(ctx.get("wlasciciel_projektu"));
        
        if(sTaskFromWithdrawal.equals("ap__akceptacja_dzialu_p") || sTaskFromWithdrawal.equals("au__akceptacja_dzialu_p")){
            alPersonToEmailNotification.add(sMeroticalPerson);
            alPersonToEmailNotification.add(sAgreementOwner);            
        }
        
        // The ap and au variants read the extra recipient from different keys, "ap_adf_wykonawca"
        // and "au_adf_wykonawca".
        if(sTaskFromWithdrawal.equals("ap__akceptacja_df")){
            String sPersonFromLegalDepartment = String.valueOf(ctx.get("ap_adf_wykonawca"));            
            
            alPersonToEmailNotification.add(sMeroticalPerson);
            alPersonToEmailNotification.add(sAgreementOwner);
            alPersonToEmailNotification.add(sPersonFromLegalDepartment);            
        }
        
        if(sTaskFromWithdrawal.equals("au__akceptacja_df")){
            String sPersonFromLegalDepartment = String.valueOf(ctx.get("au_adf_wykonawca"));            
            
            alPersonToEmailNotification.add(sMeroticalPerson);
            alPersonToEmailNotification.add(sAgreementOwner);
            alPersonToEmailNotification.add(sPersonFromLegalDepartment);            
        }
        
        // This branch adds four entries: the two common recipients plus two values read from the
        // context.
        if(sTaskFromWithdrawal.equals("au__akceptacja_zarzadu")){
            
            String sPersonFromLegalDepartment = String.valueOf(ctx.get("au_adf_wykonawca"));
            String sPersonFromFinancialDepartment = String.valueOf(ctx.get("au_adf_wykonawca"));
            
            alPersonToEmailNotification.add(sMeroticalPerson);
            alPersonToEmailNotification.add(sAgreementOwner);
            alPersonToEmailNotification.add(sPersonFromLegalDepartment);
            alPersonToEmailNotification.add(sPersonFromFinancialDepartment);
        }
        
        if(sTaskFromWithdrawal.equals("ap__akceptacja_zarzadu")){
            
            String sPersonFromLegalDepartment = String.valueOf(ctx.get("ap_adf_wykonawca"));
            String sPersonFromFinancialDepartment = String.valueOf(ctx.get("ap_adf_wykonawca"));
            
            alPersonToEmailNotification.add(sMeroticalPerson);
            alPersonToEmailNotification.add(sAgreementOwner);
            alPersonToEmailNotification.add(sPersonFromLegalDepartment);
            alPersonToEmailNotification.add(sPersonFromFinancialDepartment);
        }
        
        return alPersonToEmailNotification;
    }
}
