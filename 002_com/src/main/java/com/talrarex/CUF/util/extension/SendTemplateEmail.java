/*
 * Builds HTML e-mails from a UTF-8 template file and sends one message per recipient through the
 * Spring-managed EmailService. The workflow-aware Send overloads gather placeholder values from
 * the activity context, optional custom variables and fixed process data such as a task link, then
 * pass them to the map-based Send. The map-based Send validates its input, reads the template and
 * checks the default e-mail configuration. It then optionally expands table rows, replaces "@key@"
 * placeholders in body and subject, and hands each address to sendMail. The map-based Send
 * overloads log all failures instead of throwing.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.enhydra.shark.xpdl.elements.WorkflowProcessWrapper;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.email.EmailAttachment;
import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.util.SpringContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Static utility class; all state is the logger, a helper resolved once and the tag constants used
 * by the template table syntax.
 */
@Deprecated(since = "4.2", forRemoval = true)
public class SendTemplateEmail {
	public static Logger log = Logger.getLogger(SendTemplateEmail.class);
	/**
	 * Resolved from the Spring context when the class is initialised, so the context must be
	 * available before this class is first used.
	 */
	private static SystemPropertiesHelper systemPropertiesHelper = SpringContext.getBean(SystemPropertiesHelper.class);
	/**
	 * Header tags wrap a data field id that insertTables replaces with that field's name from the
	 * process definition.
	 */
	private static final String sunTblHdBeginTag = "<sunTableHead>";
	private static final String sunTblHdEndTag = "</sunTableHead>";
	private static final String sunTblVarBeginTag = "<sunTableVar>";
	private static final String sunTblVarEndTag = "</sunTableVar>";
	
	// wlasciwe metody
	
	public static void Send(String sEmails, String sTemplatePath, String sSubject, String activityId,
        String processId, SharkTransaction trans) throws Exception {
    // Delegates with no attachments.
    Send(sEmails, sTemplatePath, sSubject, activityId, processId, trans, null);
	}
	
	public static void Send(String sEmails, String sTemplatePath, String sSubject, String activityId,
	   String processId, SharkTransaction trans, List<String> attachments) throws Exception {
	   // Delegates with no custom variables.
	   Send(sEmails, sTemplatePath, sSubject, activityId, processId, trans, attachments, null);
	}
	
		/**
		 * Workflow-aware variant: unlike the map-based overloads it rethrows failures from loading
		 * the context or the definitions.
		 */
		public static void Send(String sEmails, String sTemplatePath, String sSubject, String activityId,
        String processId, SharkTransaction trans, List<String> attachments, Map<String, Object> customVariables) throws Exception {
	    Map<String, Object> contextMap = null;
	    try {
	        //pobranie zawartosci kontekstu na procesie i aktywnosci
	        contextMap = SharkClientFunctions.getActivityContextMap(trans, processId, activityId);
	    } catch (Exception e) {
	        log.error(e);
	        throw e;
	    }
	    // Keys are wrapped in "@" to match template placeholders, e.g. context entry amount=100
	    // becomes "@amount@" -> "100", and a null value becomes "".
	    HashMap<String, String> map = new HashMap<String, String>();
	    //wypelnienie zmiennymi z kontekstu
	    for(String key : contextMap.keySet()) {
	        if (contextMap.get(key) != null) {
	            map.put("@" + key + "@", contextMap.get(key).toString());
	        } else {
                map.put("@" + key + "@", "");
            }
	    }
        //wypelnienie zmiennymi ustawionymi przez uzytkownika
	    if (customVariables != null) {
	        // Custom variables are added after the context ones, so a custom entry with the same
	        // name overrides the context value.
	        for(String key : customVariables.keySet()) {
	            if (customVariables.get(key) != null) {
	                map.put("@" + key + "@", customVariables.get(key).toString());
	            } else {
	                map.put("@" + key + "@", "");
	            }
	        }
	    }
	    /* Pobranie definicji aktywnosci i procesu */
	    Activity act = null;
	    WorkflowProcess workflowProcess = null;
	    try {
	        act = SharkFunctions.getActivityDefinition(trans, processId, activityId);
	        // The definition id is resolved so the activity can be looked up in the process
	        // wrapper; that lookup replaces the earlier value of act and supplies @activityName@.
	        String activityDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(trans, processId, activityId);
	        workflowProcess = SharkFunctions.getWorkflowProcessById(trans, processId);
	        WorkflowProcessWrapper workflowProcessWrapper = new WorkflowProcessWrapper(workflowProcess);
	        act = workflowProcessWrapper.getActivity(activityDefId);
	    } catch (BaseException e) {
	        log.error(e);
	        throw e;
	    }

        // The task link points at ProcesActivity.do with the process key and activity id and is
        // wrapped in an HTML anchor, so the template must be sent as HTML.
        String httpLink = systemPropertiesHelper.prepareHttpLinkParameter();
        //link do procesu
        String link = httpLink + "/ProcesActivity.do?processKey=" + processId
	        + "&activityId=" + activityId;
       //link do procesu jako hyperlink 
        link = "<A Href=" + link + ">Przejdź do zadania</A>";
        /*wypelnianie kluczy*/
        map.put("@link@", link);
        // These fixed keys are put last, so they override context or custom entries of the same
        // name; insertTables and sendMail rely on @processId@ and @activityId@ being present.
        map.put("@activityId@", activityId);
        map.put("@processId@", processId);
        map.put("@activityName@", act.getName());
        map.put("@processName@", workflowProcess.getName());	    
	    
	    
	    //generowanie i wyslanie wiadomosci
	    try {
        // Uses the attachment-aware overload, which also expands sunTable tags and attaches
        // process metadata to the message.
        Send(sEmails, sTemplatePath, sSubject, map, attachments);
	    } catch (Exception e) {
	        log.error(e);
	        throw e;
	    }
	}
	/**
	 * Mozliwe jest wysylanie predefiniowanych maili
	 * 
	 * @param sEmails - mozliwe jest wysylanie do kilku odbiorcow naraz - podajemy adresy i rozdzielajemy przecinkami
	 * @param sTemplatePath - sciezka do szablonu maila
	 * @param sSubject - temat maila
	 * @param putInTemplateMap - map z atrybutami ktore chemy wstawic do naszej wiadomosci
	 * key - wartosc ktora ma zostac podmieniona w tresci maila
	 * value - wartosc ktora ma byc wklejona
	 */
	public static void Send(String sEmails, String sTemplatePath, String sSubject, HashMap<String, String> putInTemplateMap) {
		// Older variant without table expansion or attachments; it never throws, because every
		// failure is caught below and logged.
		log.trace("******************** Send(sEmails=" + sEmails 
			+ ", sTemplatePath=" + sTemplatePath + ", HashMap<String, String>) **********************");
		//walidacja parametrow
		File template = null;
		String messageBody = "";
		try {
			if (Tools.isNullOrEmpty(sEmails)) {
				throw new CUFException("Brak podanego parametru zawierajacego adresy e-mail");
			}
			if (Tools.isNullOrEmpty(sTemplatePath)) {
				throw new CUFException("Brak parametru okreslajacego sciezke do szablonu e-mail");
			}
			template = new File(sTemplatePath);
			// A missing template file is reported as a CUFException and ends processing with only
			// a warning.
			if (template == null || !template.exists()) {
				throw new CUFException("Szablon wiadomosci e-mail nie istnieje w lokalizacji " + sTemplatePath);
			}
			if (sSubject == null) {
				sSubject = "";
			}
			// A read failure yields null here and is turned into an empty body, so the mail is
			// still sent with empty or subject-only content.
			messageBody = getTemplateContentFromFile(sTemplatePath);
			log.info("Pobrano zawartosc szablonu z lokalizacji " + sTemplatePath);
			if (messageBody == null) {
				messageBody = "";
			}
			// Runs before any substitution; an incomplete configuration aborts the send via the
			// CUFException branch.
			checkEmailConfiguration();
			//przygotowanie tresci wiadomosci
			if (putInTemplateMap != null && putInTemplateMap.size() > 0) {
				Iterator<String> iter = putInTemplateMap.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = putInTemplateMap.get(key);					
					if (!Tools.isNullOrEmpty(key) && value != null) {
						//wstawienie wartosci z mapy w miejsca kluczy w tresci szablonu wiadomosci i w temacie
						messageBody = messageBody.replaceAll(key, Matcher.quoteReplacement(value));
						sSubject = sSubject.replaceAll(key, Matcher.quoteReplacement(value));					
					}
				}
				log.info("Zakonczono mapowanie kluczy na wartosci w szablonie i temacie wiadomosci");
			} else {
				log.warn("Brak okreslonych mapowan zmiennych z szablonu na wartosci");
			}
			//dostarczenie maila
			String[] emailsTab = sEmails.split(",");
			for (String email : emailsTab) {
				// Only entries with exactly one "@" pass, e.g. "a@b" gives 2 parts and passes,
				// "a@b@c" gives 3 and is rejected, and "a@" gives 1 because trailing empty parts
				// are dropped.
				if (email != null && email.split("@").length == 2) {
					log.info("Proba wyslania e-maila na adres " + email);
					sendMail(email, sSubject, messageBody);
				} else {
					log.warn("Niepoprawny format adresu e-mail " + email);
				}
			}
		} catch (CUFException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	 /**
	  * Attachment-aware variant used by the workflow overloads; each recipient gets a separate
	  * message carrying the same attachments.
	  */
	 public static void Send(String sEmails, String sTemplatePath, String sSubject, HashMap<String, String> putInTemplateMap, List<String> attachments) {
	        log.trace("******************** Send(sEmails=" + sEmails 
	            + ", sTemplatePath=" + sTemplatePath + ", HashMap<String, String>) **********************");
	        //walidacja parametrow
	        File template = null;
	        String messageBody = "";
	        try {
	            if (Tools.isNullOrEmpty(sEmails)) {
	                throw new CUFException("Brak podanego parametru zawierajacego adresy e-mail");
	            }
	            if (Tools.isNullOrEmpty(sTemplatePath)) {
	                throw new CUFException("Brak parametru okreslajacego sciezke do szablonu e-mail");
	            }
	            template = new File(sTemplatePath);
	            if (template == null || !template.exists()) {
	                throw new CUFException("Szablon wiadomosci e-mail nie istnieje w lokalizacji " + sTemplatePath);
	            }
	            if (sSubject == null) {
	                sSubject = "";
	            }
	            messageBody = getTemplateContentFromFile(sTemplatePath);
	            log.info("Pobrano zawartosc szablonu z lokalizacji " + sTemplatePath);
	            if (messageBody == null) {
	                messageBody = "";
	            }
	            checkEmailConfiguration();
	            // Tables are expanded before plain placeholders are replaced, because header
	            // expansion reads @processId@ and row expansion reads the raw "@id@" lists from
	            // the same map.
	            messageBody = insertTables(messageBody, putInTemplateMap);	            
	            //przygotowanie tresci wiadomosci
	            if (putInTemplateMap != null && putInTemplateMap.size() > 0) {
	                Iterator<String> iter = putInTemplateMap.keySet().iterator();
	                while (iter.hasNext()) {
	                    String key = iter.next();
	                    String value = putInTemplateMap.get(key);                   
	                    if (!Tools.isNullOrEmpty(key) && value != null) {
	                        //wstawienie wartosci z mapy w miejsca kluczy w tresci szablonu wiadomosci i w temacie
	                        messageBody = messageBody.replaceAll(key, Matcher.quoteReplacement(value));
	                        sSubject = sSubject.replaceAll(key, Matcher.quoteReplacement(value));                 
	                    }
	                }
	                log.info("Zakonczono mapowanie kluczy na wartosci w szablonie i temacie wiadomosci");
	            } else {
	                log.warn("Brak okreslonych mapowan zmiennych z szablonu na wartosci");
	            }
	            //dostarczenie maila
	            String[] emailsTab = sEmails.split(",");
	            for (String email : emailsTab) {
	                if (email != null && email.split("@").length == 2) {
	                    log.info("Proba wyslania e-maila na adres " + email);
	                    // The map is also passed so the message can carry the process and activity
	                    // ids.
	                    sendMail(email, sSubject, messageBody, attachments, putInTemplateMap);
	                } else {
	                    log.warn("Niepoprawny format adresu e-mail " + email);
	                }
	            }
	        } catch (CUFException e) {
	            log.warn(e.getMessage());
	        } catch (Exception e) {
	            log.error(e.getMessage(), e);
	        }
	    }
	
	
    /**
     * Requires a non-blank sender address, mail server and SMTP server and a non-null SMTP port in
     * the default configuration; otherwise it throws CUFException.
     */
    private static void checkEmailConfiguration() throws CUFException {
        EmailConfigurationService emailConfigurationService = SpringContext.getBean(EmailConfigurationService.class);
        EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
        if (StringUtils.isBlank(emailConfiguration.getEmail()) || StringUtils.isBlank(emailConfiguration.getMailServer()) 
                || StringUtils.isBlank(emailConfiguration.getSmtpMailServer()) || emailConfiguration.getSmtpPortNumber() == null) {    
            throw new CUFException("Nie podano wszystkich pararametrow w pliku konfiguracyjnym Shark. Brak mozliwosci wyslania maila");
        }
    }

	/**
	 * Works in two passes: first every header tag is replaced by a data field name, then each
	 * table's template row is repeated once per list item.
	 */
	private static String insertTables(String messageBody,
            HashMap<String, String> putInTemplateMap) {
	    Object[] tag = null;
	    // Each pass replaces the first remaining header tag, so the loop ends when findTag reports
	    // no tag (a one-element array).
	    while(true) {
    	    tag = findTag(messageBody, sunTblHdBeginTag, sunTblHdEndTag);
    	    if (tag.length == 1) break;
    	    String pid = putInTemplateMap.get("@processId@");
    	    String aid = putInTemplateMap.get("@activityId@");
    	    tag[0] = getVarName((String)tag[0], pid, aid);
    	    messageBody = replaceHeader(tag, messageBody);
	    }
	    
	    // Collects the start index of each "</table>"; each entry marks where one table's variable
	    // tags stop being collected.
	    List<Integer> tabs = findTables(messageBody);
	    
	    for(Integer currTab : tabs) {
    	    int rows = 0;
    	    int trSt = -1;
    	    int trEnd = -1;
    	    int pos = 0;
    	    Map<String, String[]> vals = new HashMap<String, String[]>();
    	    String tr = null;
    	    while(true) {
    	        tag = findTag(messageBody.substring(pos), sunTblVarBeginTag, sunTblVarEndTag);
    	        // Stops at the end of the tags or when the found tag lies past the current table's
    	        // closing position.
    	        if (tag.length==1 || currTab<(Integer)tag[1]) {
    	            break;
    	        }
    	        // zapisywanie wiersza
    	        if (tr==null) {
    	            // The first variable tag fixes the template row: from the last "<tr" before
    	            // the tag up to and including the first "</tr>" after it.
    	            trSt = messageBody.substring(0, (Integer)tag[1]).lastIndexOf("<tr");
    	            // trEnd is an offset relative to the tag start, which is why the row end is
    	            // computed as tag[1]+trEnd.
    	            trEnd = messageBody.substring((Integer)tag[1]).indexOf("</tr>") + "</tr>".length();
    	            tr = messageBody.substring(trSt, (Integer)tag[1]+trEnd);
    	        }
    	        String id = (String)tag[0];
    	        String sVal = putInTemplateMap.get("@"+id+"@");
    	        pos += (Integer)tag[2];
    	        // A missing value stops collecting for this table, while an empty value just skips
    	        // that id, leaving its tags in the copied rows.
    	        if (sVal==null) {
    	            break;
    	        } else if (sVal.isEmpty()) {
    	            continue;
    	        }
    	        // E.g. @a@="x;y" and @b@="1" give rows=2.
    	        String[] val = sVal.split(";");
    	        vals.put(id, val);
    	        if (val.length>rows) {
    	            rows = val.length;
    	        }
    	    }
    	    if (tr!=null) {
    	       String sRows = ""; 
    	       // dla kazdego wiersza
    	       for(int i=0; i<rows; i++) {
    	           String tri = tr.substring(0);
    	           // dla kazdego id tagu
    	           for (String key : vals.keySet()) {
    	               // dla kazdego id wariantu
    	               String[] val = vals.get(key);
    	               // Continuing the example, row 1 gets a=x and b=1, and row 2 gets a=y with b
    	               // replaced by "".
    	               if (val.length>i) {
    	                   tri = tri.replaceAll(sunTblVarBeginTag+key+sunTblVarEndTag, Matcher.quoteReplacement(val[i]));
    	               } else {
    	                   tri = tri.replaceAll(sunTblVarBeginTag+key+sunTblVarEndTag, "");
    	               }
    	           }
    	           sRows += tri;
    	       }
    	       // The single template row is replaced by all generated rows; with rows=0 the row is
    	       // removed.
    	       messageBody = messageBody.replace(tr, sRows);
    	    }
	    }
        return messageBody;
    }

    private static List<Integer> findTables(String messageBody) {
        List<Integer> tabs = new ArrayList<Integer>();
	    int pos = 0;
	    // A match at index 0 is not recorded, since the test is "> 0".
	    while((pos = messageBody.indexOf("</table>", pos))>0) {
	        tabs.add(pos);
	        pos += "</table>".length();
	    }
        return tabs;
    }

    /**
     * Looks up the process definition by process id and returns the display name of the data field
     * with the given id.
     */
    private static String getVarName(String id, String pid, String aid) {
	    WorkflowProcess wp = SharkFunctions.getWorkflowProcessById(pid);
	    DataField df = wp.getDataField(id);
	    
	    
	    String name = df.getName();
        return name;
    }

    /**
     * Splices the value over the whole tag: tag[1] is the start of the opening tag and tag[2] the
     * index just after the closing tag.
     */
    private static String replaceHeader(Object[] tag, String messageBody) {
        String before = messageBody.substring(0, (Integer)tag[1]);
	    String val = (String)tag[0];
	    String after = messageBody.substring((Integer)tag[2]);
	    messageBody = before + val + after;
        return messageBody;
    }

    /**
     * Returns {-1} when the start tag is absent, otherwise {inner text, start index, end index
     * exclusive}; e.g. "x<sunTableHead>abc</sunTableHead>" gives {"abc", 1, 33} (1+14+3+15).
     */
    private static Object[] findTag(String str, String sTag, String eTag) {
        int st = str.indexOf(sTag);
	    if (st==-1) {
	        Object[] ret = new Object[] {-1};
	        return ret;
	    }
	    int end = str.substring(st+sTag.length()).indexOf(eTag);
	    String val = str.substring(st+sTag.length(), st+sTag.length() + end);
	    
	    Object[] ret = new Object[] {val, st, st+sTag.length() + end + eTag.length()};
        
        return ret;
    }

    /**
	 * Metoda pobiera zawartosc szablonu maila z podanej lokalizacji
	 * 
	 * @param sTemplatePath - sciezka do pliku zawierajacego szablon
	 * @return tresc szablonu
	 */
	private static String getTemplateContentFromFile(String sTemplatePath) {
		log.trace("************ getTemplateContentFromFile(sTemplatePath=" + sTemplatePath + ") ************");
		String sTemplateContent = null;
		FileInputStream fis = null;
		// A platform line separator is appended after every line, including the last, so line
		// breaks in the template survive reading.
		String enter = System.getProperty("line.separator");
		try {
			StringBuilder sbEmailContent =new StringBuilder();
			fis = new FileInputStream(sTemplatePath);
			BufferedInputStream bis = new BufferedInputStream(fis);
			BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "UTF8"));
			String sLine = null;
			while ((sLine = reader.readLine()) != null) {
				sbEmailContent.append(sLine).append(enter);
			}
			// The result is assigned only after the whole file is read, so any exception leaves
			// null for the caller to handle.
			if (sbEmailContent != null) {
				sTemplateContent = sbEmailContent.toString();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				// Closing the file stream also releases the readers built on it; a close failure
				// is only logged.
				if (fis != null) { 
					fis.close(); 
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return sTemplateContent;
	}

	/**
	 * Sends one HTML message; failures are logged, not thrown, so a bad recipient does not stop
	 * the loop over the remaining addresses.
	 */
	private static void sendMail(String sEmail, String sSubject, String sContent) {
		log.trace("*************** sendMail(sEmail=" + sEmail 
			+ ", sSubject=" + sSubject + ", sContent) ***************");
		try {
		    EmailService emailService = SpringContext.getBean(EmailService.class);
		    EmailMessage emailMessage = EmailMessage.builder()
		            .recipient(sEmail)
		            .subject(sSubject)
		            .content(sContent)
		            .isHtml(true)
		            .build();
		    emailService.send(emailMessage);
		} catch (Exception e) {
			log.warn("Nie udalo sie wyslac wiadomosci na adres " + sEmail);
			log.error(e.getMessage(), e);
		}		
	}	
	 private static void sendMail(String sEmail, String sSubject, String sContent,
	            List<String> files, Map<String, String> putInTemplateMap) {
	        log.trace("*************** sendMail(sEmail=" + sEmail 
	            + ", sSubject=" + sSubject + ", sContent) ***************");
	        try {
	            List<EmailAttachment> attachments = new ArrayList<>();
	            if (files != null) {
	                for(String file : files) {
	                 // Normalizacja slashy w sciezce, aby wyciagnac nazwe pliku
	                    String fp = file.replace("\\\\", "/").replace("\\", "/");
	                    int lastSlash = fp.lastIndexOf("/");
	                    String fn = fp.substring(lastSlash + 1);
	                    attachments.add(new EmailAttachment(new File(fp), fn));
	                }
	            }
	            
	            // Tags the message with the process and activity ids taken from the placeholder
	            // map.
	            EmailInfo emailInfo = EmailInfo.builder()
                 .processId(putInTemplateMap.get("@processId@"))
                 .activityId(putInTemplateMap.get("@activityId@"))
                 .build();
	            
	            EmailMessage emailMessage = EmailMessage.builder()
	                    .recipient(sEmail)
	                    .subject(sSubject)
	                    .content(sContent)
	                    .isHtml(true)
	                    .attachments(attachments)
	                    .emailInfo(emailInfo)
	                    .build();
	            
	            // Like the simpler overload, any error while building or sending is logged as a
	            // failed delivery to this address.
	            EmailService emailService = SpringContext.getBean(EmailService.class);
	            emailService.send(emailMessage);
	        } catch (Exception e) {
	            log.warn("Nie udalo sie wyslac wiadomosci na adres " + sEmail);
	            log.error(e.getMessage(), e);
	        }
            
        }
	 
	 


}
