/*
 * Sends one templated e-mail per recipient from a Shark workflow tool-agent call. execute reads
 * the process context variables and picks attachments from the comma-separated file ids in the
 * DocIds variable, optionally filtered by a document class. It then turns recipients into
 * addresses, and sendMails fills the template and mails each recipient. The steps share static
 * fields, so the order matters: execute sets templatePath, mailSubject and mVariables;
 * getFilesToSend and setRecipient fill hFiles and hUsersMails; sendMails loads the SMTP settings
 * that sendMailWithApp then reads.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.email.MailClient;
import com.talrarex.util.DocumentData;
import com.talrarex.util.SharkFunctions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SendMail {

    public static Logger log = Logger.getLogger(SendMail.class);
    
    /**
     * SMTP and account settings read from the Shark properties inside sendMails; they stay null
     * until a run reaches that step.
     */
    private static String sSourceAddress;
    private static String sMailServer;
    private static String sSMTPMailServer;
    private static String sSMTPPortNo;
    private static String sSMTPUser;
    private static String sUser;
    private static String sUserPassword;
    private static String sSMTPAuth;
    /**
     * Static state is shared by every call, so execute is synchronized and one run uses it at a
     * time; hFiles and hUsersMails are cleared on each run.
     */
    private static HashMap <String,String> hFiles=new HashMap<>();
    private static HashMap<String,String> hUsersMails=new HashMap<>();

    private static Map <String, String> mVariables=new HashMap<>();

    /**
     * Holds the template name passed in, then the path looked up from the template table, or empty
     * when that lookup throws.
     */
    private static String templatePath="";
    private static String mailSubject="";
    
    /**
     * Runs the whole send for one process: find the template, load the context, collect
     * attachments and recipients, then send only if at least one recipient address was found.
     */
    public static synchronized void execute (AppParameter trans, 
            AppParameter s_activityid,
            AppParameter s_processid,
            AppParameter s_recipients,
            AppParameter sTemplatePath,
            AppParameter sSubject,
            AppParameter sDocClass)throws ClassNotFoundException  {
        // the_value of trans must be the current SharkTransaction; it is reused to connect to
        // Shark and read the process.
        SharkTransaction t = (SharkTransaction)trans.the_value;
        
        String sProcessId=(String) s_processid.the_value;
                
        String docClass=(String)sDocClass.the_value;
        mailSubject=(String)sSubject.the_value;
        templatePath=(String)sTemplatePath.the_value;
        
        // Any exception here, including one caused by a lookup with no match, leaves templatePath
        // empty instead of aborting; sendMails then logs an error and sends nothing.
        try{
            DBManagement dbm=null;
            dbm=new DBManagement();
            DocumentTemplateTable dtt=dbm.getDocumentTemplateByName(templatePath);
            templatePath=dtt.getTemplatePath();
        }catch(Exception e){
            log.debug("Nie udało się sprzypisać szablonu wiadomości");
            templatePath="";
        }
        
        // Replaces the map from any earlier run; processHistory is added to it below.
        mVariables = getProcessContextMap(t, sProcessId);
        
        //pobranie informacji o teczcę procesu
        String docIds = mVariables.get("DocIds").toString();
        //pobranie linka do mojego kreatora
        
        String  sHTTPLink= Shark.getInstance().getProperties().getProperty("HTTPLink");
        //utworzenie linka do historii procesu
        String sProcessHistory = sHTTPLink + "/ShowProcessHistory.do?ProcessId="+sProcessId;
        
        // Makes @processHistory@ usable in the template; e.g. HTTPLink value X and process id 7
        // give X/ShowProcessHistory.do?ProcessId=7.
        mVariables.put("processHistory", sProcessHistory);
        
        //dodanie dokumentów do załączenia
        getFilesToSend(docIds,docClass);
        //dodanie odbiorcy wiadomosci
        setRecipient(s_recipients.the_value.toString());
        //wysłanie zestawu e-maili
        if(!hUsersMails.isEmpty()){
             // Skipped when no recipient was found, so the template and the SMTP settings are not
             // checked at all.
             sendMails();
        }
        log.debug("Wysyłam mail");
    }
    
    /**
     * Overload without a document class. It passes a fixed non-empty class name, so getFilesToSend
     * still looks that name up; every file is kept only if the lookup gives null.
     */
    public static void execute (AppParameter trans, 
            AppParameter s_activityid,
            AppParameter s_processid,
            AppParameter s_recipients,
            AppParameter sTemplatePath,
            AppParameter sSubject)throws ClassNotFoundException  {
        //Zdefiniowanie fikcyjnego elementu AppParmeter w sytuacji nieistnienia zmiennej
        AppParameter className=new AppParameter();
        className.the_value="NIEZNANA_KLASA";
        execute(trans,s_activityid,s_processid,s_recipients,sTemplatePath,sSubject,className);
    }
    
    /**
     * Fills hFiles with full path mapped to file name, one entry per id in docIds. With no class,
     * every file is kept. With a class found, a file is kept only when GetDocumentByFileId returns
     * a document for that class id and file id. Paths are the keys, so a repeated id adds one
     * attachment.
     */
    private static void getFilesToSend(String docIds,String docClass){
        hFiles.clear();
        // Each part must parse as a long, e.g. "12,15"; a space around an id makes parseLong
        // throw.
        String[] ids=docIds.split(",");
        String sDocClassId;
        String file;
        String fileName;
        Files dbFile;
        DocumentData dd;
        
        // Splitting an empty string gives one empty element, and this check keeps it from being
        // parsed.
        if(!docIds.isEmpty()){
             DBManagement dbm=null;
             dbm=new DBManagement();
             log.debug("Pobranie informacji o klasie dokumentów");
             
             //założenie że nie zwrócił żadnej klasy
             DocClassTable tmpDocClass=null;
             // An empty docClass leaves tmpDocClass null, and then every file is kept.
             if(!docClass.isEmpty()){
                tmpDocClass=dbm.getDocClassByName(docClass);
             }

             for(int i=0;i<ids.length;i++){
                 FilesManager fm=new FilesManager();
                 dbFile=fm.GetFile(Long.parseLong(ids[i]));
                 // Key is the directory, a slash and the name; e.g. path /d and name a.pdf give
                 // /d/a.pdf.
                 file=dbFile.getPath()+"/"+dbFile.getName();
                 fileName=dbFile.getName();
                 //jeśli dodanie pliku bez sprawdzania jego klasy
                 
                 if(tmpDocClass==null){
                      hFiles.put(file, fileName);
                       log.debug("Pobrałem plik do załączenia: "+dbFile.getDescription()); 
                 }
                 else{
                     sDocClassId=tmpDocClass.getId().toString();
                     dd=DBManagement.GetDocumentByFileId(sDocClassId,dbFile.getId().toString());
                         if(dd!=null){
                            hFiles.put(file, fileName);
                             log.debug("Pobrałem plik do załączenia: "+dbFile.getDescription()); 
                        }  
                 }
            }
        }
    }
    
    /**
     * Fills hUsersMails with address mapped to display name. A part containing '@' is taken as an
     * address and serves as its own name. Any other part is treated as a Shark user name and
     * resolved through UserGroupAdministration. A lookup that throws is logged and skipped, and
     * duplicates collapse because the address is the key.
     */
    private static void setRecipient(String sRecipients){
        hUsersMails.clear();
        String sUserAdress;
        String sUserName;
        String[] recipients=sRecipients.split(",");        
        for(String recipient:recipients){
            //sprawdzenie czy można to przypisać do maila
            if(recipient.indexOf('@')>=0){
                 hUsersMails.put(recipient, recipient);
            }
            else{
                UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
                if (uga != null) {
                   try { 
                        sUserAdress=uga.getUserEMailAddress(recipient);
                        sUserName=uga.getUserRealName(recipient);
                        hUsersMails.put(sUserAdress, sUserName);
                        }
                     catch(Exception e){
                         log.debug("Nie pobrałem adresu mail dla: "+recipient); 
                     }
                }
            }
        }
    }
    
    /**
     * Builds one subject and one body and sends them to every recipient. It checks the template
     * path and reads the file, then loads the SMTP properties and requires all of them except User
     * and SMTPAuth to be non-blank. Each check throws into the single catch, which logs the error,
     * and then no mail goes out.
     */
    private static void sendMails() {
        File template = null;
		String messageBody = "";
		String sSubject = mailSubject;
		
		try {
            if(templatePath.isEmpty()){
                throw new Exception("Brak parametru okreslajacego sciezke do szablonu e-mail");
            }
            
            template = new File(templatePath);
			if (template == null || !template.exists()) {
				throw new Exception("Szablon wiadomosci e-mail nie istnieje w lokalizacji " + templatePath);
			}
            
			// A null result means reading failed; below it becomes an empty body and the send goes
			// on.
			messageBody = getTemplateContentFromFile(templatePath);
            log.info("Pobrano zawartosc szablonu z lokalizacji " + templatePath);
            
            if (messageBody == null) {
                messageBody = "";
            }
            
            
            sSourceAddress=Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SourceAddress");
            sMailServer=Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.MailServer");
            sSMTPMailServer=Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPMailServer");
            sSMTPPortNo=Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPPortNo");
            sSMTPUser=Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPUser");
            sUser=Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.User");
            sUserPassword=Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.UserPassword");
            sSMTPAuth=Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPAuth");
            
            if(!StringUtils.isNotBlank(sSourceAddress) ||
                   !StringUtils.isNotBlank(sMailServer) ||
                   !StringUtils.isNotBlank(sSMTPMailServer) ||
                   !StringUtils.isNotBlank(sSMTPPortNo) ||
                   !StringUtils.isNotBlank(sSMTPUser) ||
                   !StringUtils.isNotBlank(sUserPassword)){
                
                throw new Exception("Nie podano wszystkich pararametrow w pliku konfiguracyjnym Shark. Brak mozliwosci wyslania maila");
            }
            //sprawdzamy czy podano właściwą wartość parametru
            if(!StringUtils.isNotBlank(sSMTPAuth) ||
               !sSMTPAuth.equalsIgnoreCase("TRUE")&&!sSMTPAuth.equalsIgnoreCase("FALSE")) {  
                
                // Reached when SMTPAuth is blank or is neither TRUE nor FALSE, ignoring case; e.g.
                // "yes" becomes TRUE.
                sSMTPAuth = "TRUE";
            }
            // Replaces @key@ tokens in both the body and the subject; e.g. key DocIds with value
            // 4,5 turns @DocIds@ into 4,5. Blank keys and null values are skipped, and tokens with
            // no matching variable stay as they are.
            if(mVariables != null && mVariables.size() > 0){
                
                Iterator<String> iter = mVariables.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = mVariables.get(key);
					
                    if(StringUtils.isNotBlank(key) && value != null) {      
                        key = "@" + key + "@";
						messageBody = messageBody.replace(key, value);
						sSubject = sSubject.replace(key, value);
					}
				}
                
                log.info("Zakonczono mapowanie kluczy na wartosci w szablonie i temacie wiadomosci");
            } else {
				log.warn("Brak okreslonych mapowan zmiennych z szablonu na wartosci");
			}
            
            // Two parallel arrays: index i in both comes from the same hFiles entry. With no
            // attachments both are empty, and sendMailWithApp then uses the plain send.
            String[] asFilePaths = new String[hFiles.size()];
			String[] asFileNames = new String[hFiles.size()];
			int i = 0;
            Iterator<Map.Entry<String, String>> iter = hFiles.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry<String, String> entry = iter.next();
                asFilePaths[i] = entry.getKey();
				asFileNames[i] = entry.getValue();
				i++;
            }
            
            //przygotowanie wiadomosci dla kazdego uzytkownika i wyslanie
            iter = hUsersMails.entrySet().iterator(); 
            // Sends to each address key in turn, with the same subject, body and attachments.
            while (iter.hasNext()){
                Map.Entry<String,String> entry = iter.next(); 
                log.info("Proba wyslania e-maila na adres " + entry.getKey());
                sendMailWithApp(entry.getKey(), sSubject, messageBody, asFilePaths, asFileNames);
            }                
            
            
            
        } catch (Exception e) {
			log.error(e.getMessage(), e);
        }
    }
    
    /**
     * Reads the file as UTF-8 and joins the lines with CRLF, so the last line also ends in CRLF
     * and LF or CR line ends become CRLF. If opening or reading throws, the error is logged and
     * null is returned.
     */
    private static String getTemplateContentFromFile(String sTemplatePath) {
		String sTemplateContent = null;
		FileInputStream fis = null;
		
		try {
			StringBuilder sbEmailContent = new StringBuilder();
		    fis=new FileInputStream(sTemplatePath);
		    BufferedInputStream bis = new BufferedInputStream(fis);
		    BufferedReader reader = new BufferedReader(new InputStreamReader(bis,"UTF8"));
		    String sLine = null;
		    while ((sLine = reader.readLine()) != null) {
				sbEmailContent.append(sLine).append("\r\n");
			}
		    
		    if(sbEmailContent != null) {
				sTemplateContent = sbEmailContent.toString();
			}
		    
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if(fis != null){
		    		fis.close();
				}
		    } catch (Exception e) {
		    	log.error(e.getMessage(), e);
		    }
		}
		
		return sTemplateContent;
	}
    
    /**
     * A separate MailClient is made for each recipient. Errors are logged at error level and do
     * not stop the other sends.
     */
    private static void sendMailWithApp (String sEmail, String sSubject, String sContent, String[] asFilePaths, String[] asFileNames) {
		
    	log.trace("*************** sendMail(sEmail="+sEmail+", sSubject="+sSubject+", sContent) ***************");
		
		try {
			// The sender and server settings come from the static fields that sendMails loaded
			// just before.
			MailClient oMailClient = new MailClient(sUser, sSMTPUser, sUserPassword, sMailServer, sSMTPMailServer, sSMTPPortNo, sSMTPAuth, false, sEmail, null, null);
            
            // The attachment variant is used only when there is at least one file.
            if (asFilePaths.length > 0) {
                oMailClient.sendMessage(sEmail, sSubject, sContent, asFilePaths, asFileNames, true);
            } else {
                oMailClient.sendMessage(sEmail, sSubject, sContent, true);
            }
            
            
		} catch (Exception e) {
			log.error("Nie udalo sie wyslac wiadomosci na adres " + sEmail + ". Przyczyna: " + e.getMessage(), e);
		}
	} 
    
    /**
     * Logs in to Shark execution administration with the default administrator name and password,
     * with double quotes stripped from both. It returns the process context as a string map built
     * by SharkFunctions. Any exception, including one from a missing property, is logged and gives
     * null.
     */
    public static Map<String, String> getProcessContextMap(SharkTransaction st,String sProcessId) {
        Map<String, String> mapa = null;
        try {
            log.trace("************************* getProcessContextMap() ********************");
            // Authentication on Shark
            String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
            ExecutionAdministration ea = null;
            //get shark interface
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            //try connect with parameters
            ea.connect(st, username, password, "KlientTestowy", null);
            WfProcess wfProcess = ea.getProcess(st, sProcessId);
            mapa = SharkFunctions.GetProcessContext(st, wfProcess);
        } catch (Exception e) {
            log.error(e.getMessage(),e);
        }
        return mapa;
    }
}
