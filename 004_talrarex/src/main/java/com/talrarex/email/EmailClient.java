/*
 * Builds HTML notification emails for workflow process and task events from template files and
 * sends them. The constructor picks the template path and subject from the notification type. It
 * loads the default template into sEmailContent and per-locale variants into localeEmailContents.
 * prepareContent and prepareTaskContent then fill "@...@" placeholders in place in the default
 * text and in every locale variant, so they must run after construction and before SendEmail.
 * SendEmail either queues a MIME message on BufferedMailSender when that is enabled, or falls back
 * to a one-shot timer that sends through a lazily built MailClient.
 */
package com.talrarex.email;

import com.talrarex.email.buffer.BufferedMailSender;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Each instance holds template text that the prepare methods have already partly filled, so it
 * serves one notification. Replaced tokens are gone from the text, so calling a prepare method
 * again with other values changes nothing for those tokens.
 */
public class EmailClient {
	
	/**
	 * Its bundle locale sets the number symbols used for Double context values in
	 * prepareTaskContent. The constructor replaces it only when given a non-null locale.
	 */
	private I18N oMessage = new I18N();
	
	public static Logger log = org.apache.log4j.Logger.getLogger(EmailClient.class);

    private static final Pattern REALUSERNAME_PATTERN = Pattern.compile("@realusername_(.*?)@");
	/**
	 * Created on the first fallback send inside the timer task and reused by later fallback sends
	 * on this instance.
	 */
	private MailClient m_oMailClient = null;
	private String sSender;
	/**
	 * After construction this holds the default template text. The prepare methods overwrite it
	 * with the substituted result.
	 */
	private String sEmailContent = "";
	/**
	 * Keyed by user locale. A locale with no localized file still gets a copy of the default
	 * template, because getPathForLocale falls back to the default path. Locales whose content is
	 * empty or unreadable get no entry, and SendEmail then uses sEmailContent for them.
	 */
	private Map<Locale, String> localeEmailContents;
	/**
	 * Holds a message text or key. SendEmail translates it for the recipient's locale at send
	 * time.
	 */
	private String sEmailSubcject;
	private String sProcessTypeId;
	private String sTaskTypeId;
    private String sProcessName;
    private String sProcessStartDate;
    private String sTemplateFile;
    private String sNotificationType;
    private String sMailServer;
    private String sHttpSystemLink;
    private String sSMTPMailServer;
    private String sSMTPPortNo;
    private String sSMTPUser;
    private String sUser;
    private String sUserPassword;
    private String sSMTPAuth;    
    private String sEmail;
    private String sUseSsl;
    private String sStartTls;
    
    /**
     * Applied to the MailClient only when that client is first created in the fallback path.
     */
    private String sSourceAddress;
	
	/**
	 * Passes no template path and no subject, so both are derived from the notification type.
	 * Passes "PlusWorkflow" as the email argument.
	 */
	@Deprecated
	public EmailClient(String p_sMailServer, String p_sHttpSystemLink,
			String p_sSMTPMailServer, String p_sSMTPPortNo, String p_sSMTPUser,
			String p_sUser, String p_sUserPassword, String p_sSMTPAuth,
			String p_sProcessTypeId, String p_sTaskTypeId,
			String p_sNotificationType, String sUseSsl, String sStartTls) {
		this(p_sMailServer, p_sHttpSystemLink, p_sSMTPMailServer, p_sSMTPPortNo, p_sSMTPUser, p_sUser, p_sUserPassword, p_sSMTPAuth, 
				p_sProcessTypeId, p_sTaskTypeId, p_sNotificationType, null, null, "PlusWorkflow", sUseSsl, sStartTls);
	}
	
    /**
     * Like the deprecated form, but takes the email argument from the caller; the template and
     * subject are still derived.
     */
    public EmailClient(String p_sMailServer, String p_sHttpSystemLink, String p_sSMTPMailServer, String p_sSMTPPortNo, String p_sSMTPUser, String p_sUser, 
    		String p_sUserPassword, String p_sSMTPAuth, String p_sProcessTypeId, String p_sTaskTypeId, String p_sNotificationType, String sEmail, String sUseSsl, String sStartTls)
    {
    	this(p_sMailServer, p_sHttpSystemLink, p_sSMTPMailServer, p_sSMTPPortNo, p_sSMTPUser, p_sUser, 
        		p_sUserPassword, p_sSMTPAuth, p_sProcessTypeId, p_sTaskTypeId, p_sNotificationType, null, null, sEmail, sUseSsl, sStartTls);

    }
    
	/**
	 * Adds an explicit template path and subject. Passing no locale keeps the default I18N
	 * translator.
	 */
	public EmailClient(String p_sMailServer, String p_sHttpSystemLink,
			String p_sSMTPMailServer, String p_sSMTPPortNo, String p_sSMTPUser,
			String p_sUser, String p_sUserPassword, String p_sSMTPAuth,
			String p_sProcessTypeId, String p_sTaskTypeId,
			String p_sNotificationType, String p_sTemplatePath, String p_sSubject, String sEmail, String sUseSsl, String sStartTls) {
		this(p_sMailServer, p_sHttpSystemLink, p_sSMTPMailServer, p_sSMTPPortNo, p_sSMTPUser, p_sUser, p_sUserPassword, p_sSMTPAuth, 
				p_sProcessTypeId, p_sTaskTypeId, p_sNotificationType, p_sTemplatePath, p_sSubject, sEmail, sUseSsl, sStartTls,
				null);
	}    
    
    /**
     * Adds a locale but an empty set of user locales, so only the default template content is
     * loaded.
     */
    public EmailClient(String p_sMailServer, String p_sHttpSystemLink,
			String p_sSMTPMailServer, String p_sSMTPPortNo, String p_sSMTPUser,
			String p_sUser, String p_sUserPassword, String p_sSMTPAuth,
			String p_sProcessTypeId, String p_sTaskTypeId,
			String p_sNotificationType, String p_sTemplatePath, String p_sSubject,
			String p_sEmail, String sUseSsl, String sStartTls, Locale locale) {
       this(p_sMailServer, p_sHttpSystemLink, p_sSMTPMailServer, p_sSMTPPortNo, p_sSMTPUser, 
    		   p_sUser, p_sUserPassword, p_sSMTPAuth, p_sProcessTypeId, p_sTaskTypeId, 
    		   p_sNotificationType, p_sTemplatePath, p_sSubject, p_sEmail, sUseSsl, sStartTls,
    		   locale, new HashSet<Locale>());
    }
    
    /**
     * Main constructor: it stores the connection and notification settings, resolves the template
     * file and subject, and loads the default content plus one variant per user locale.
     */
    public EmailClient(String p_sMailServer, String p_sHttpSystemLink,
			String p_sSMTPMailServer, String p_sSMTPPortNo, String p_sSMTPUser,
			String p_sUser, String p_sUserPassword, String p_sSMTPAuth,
			String p_sProcessTypeId, String p_sTaskTypeId,
			String p_sNotificationType, String p_sTemplatePath, String p_sSubject,
			String p_sEmail, String sUseSsl, String sStartTls, Locale locale, Set<Locale> userLocales) {
    	sProcessTypeId = p_sProcessTypeId;
    	sTaskTypeId = p_sTaskTypeId;
    	sNotificationType = p_sNotificationType;
    	
    	sMailServer = p_sMailServer;
    	sHttpSystemLink = p_sHttpSystemLink;
    	sSMTPMailServer = p_sSMTPMailServer;
    	sSMTPPortNo = p_sSMTPPortNo;
    	sSMTPUser = p_sSMTPUser;
    	sUser = p_sUser;
    	sUserPassword = p_sUserPassword;
    	sSMTPAuth = p_sSMTPAuth;
    	sEmail = p_sEmail;
    	this.sUseSsl = sUseSsl;
    	this.sStartTls = sStartTls;
    	if(locale != null) {
    		this.oMessage = new I18N(locale);
    	}
    	
    	// An explicit template path wins. Otherwise the path is looked up in process data by
    	// process type, task type and a key chosen by notification type; "close" and "end" share
    	// the close template. Any other type leaves sTemplateFile null, so loadFile returns null
    	// content.
    	if(StringUtils.isNotBlank(p_sTemplatePath)) {
    		sTemplateFile = p_sTemplatePath;
    	} else {
	    	ProcessDataService pds = SpringContext.getBean(ProcessDataService.class);
	    	if(StringUtils.equals(p_sNotificationType, "create")){
				sTemplateFile = pds.getProcessData(sProcessTypeId, sTaskTypeId, "EmailTemplatePathCreate");
			} else if(StringUtils.equals(p_sNotificationType, "close") || StringUtils.equals(p_sNotificationType, "end")){
				sTemplateFile = pds.getProcessData(sProcessTypeId, sTaskTypeId, "EmailTemplatePathClose");
			} else if(StringUtils.equals(p_sNotificationType, "deadline")){
				sTemplateFile = pds.getProcessData(sProcessTypeId, sTaskTypeId, "EmailTemplatePathDeadline");
			}
    	}
		
		// An empty task type id selects the process-level subjects, otherwise the task-level ones.
		// p_sTaskTypeId must be non-null, because compareTo is called on it. An unknown
		// notification type leaves the subject null.
		if(StringUtils.isNotBlank(p_sSubject)){
			sEmailSubcject = p_sSubject;
		} else {
			if (p_sTaskTypeId.compareTo("") == 0) {
				if (StringUtils.equals(p_sNotificationType, "create")) {
					sEmailSubcject = MessageHelper.getMessage("Nowy_proces");
				} else if (StringUtils.equals(p_sNotificationType, "close") || StringUtils.equals(p_sNotificationType, "end")) {
					sEmailSubcject = MessageHelper.getMessage("Zakonczony_proces");
				} else if (StringUtils.equals(p_sNotificationType, "deadline")) {
					sEmailSubcject = MessageHelper.getMessage("Przekroczony_deadline_procesu");
				}
			} else {			
				if (StringUtils.equals(p_sNotificationType, "create")) {
					sEmailSubcject = MessageHelper.getMessage("Nowe_zadanie");
				} else if (StringUtils.equals(p_sNotificationType, "close") || StringUtils.equals(p_sNotificationType, "end")) {
					sEmailSubcject = MessageHelper.getMessage("Zakonczono_zadanie");
				} else if (StringUtils.equals(p_sNotificationType, "deadline")) {
					sEmailSubcject = MessageHelper.getMessage("Przekroczony_deadline_zadania");
				}
			}
		}

		log.debug("sTemplateFile" + sTemplateFile);
		// Loaded with no locale, so this is the file at exactly sTemplateFile. Each user locale
		// then tries its "<name>_<lang>.<ext>" file first.
		sEmailContent = loadFile(sTemplateFile, null);
		localeEmailContents = new HashMap<Locale, String>();
		for(Locale userLocale: userLocales) {
			String localeEmailContent = loadFile(sTemplateFile, userLocale);
			if(StringUtils.isNotEmpty(localeEmailContent)) {
				localeEmailContents.put(userLocale, localeEmailContent);
			}
		}
    }
    
    /**
     * Returns null for a null or empty path and for any read failure, and "" for an empty file.
     * Otherwise it returns the UTF-8 text with every line ending in "\n", adding a final newline
     * even when the file lacks one. A successful read also sets sSender to "admin".
     */
    private String loadFile(String defaultFilePath, Locale locale) {
    	String content = "";
    	String path = getPathForLocale(defaultFilePath, locale);
	    if (path == null || path.compareToIgnoreCase("") == 0)
	        return null;
	    
        String sLine;
	    try
	    {
	        FileInputStream fis = new FileInputStream(path);
	        try {
	        BufferedInputStream bis = new BufferedInputStream(fis);
	        BufferedReader d = new BufferedReader(new InputStreamReader(bis, "UTF8"));
	        sLine = null;
	
	        while((sLine = d.readLine()) != null) 
	        { 
	            content += sLine +"\n";
	        } 
	        } finally {
	        // Closing the FileInputStream releases the file handle even when reading throws. The
	        // wrapping readers are not closed separately.
	        fis.close();
	        }
	        sSender = "admin";
	        
	    }
	    catch(FileNotFoundException e)
	    {
	        // Failures are logged and reported as null. The constructor skips a null variant for a
	        // user locale; for the default content, null is stored in sEmailContent.
	        path = "";
	        log.error(e.getMessage(), e);
	        return null;
	    }
	    catch(IOException e)
	    {
	        path = "";
	        log.error(e.getMessage(), e);
	        return null;
	    }
	    
	    return content;
    }
    
	/**
	 * The localized file is preferred only if it exists on disk. A null locale or a missing file
	 * yields the default path unchanged.
	 */
	private String getPathForLocale(String defaultFilePath, Locale locale) {
		if(locale != null) {
			String tempPath = getFilenameForLocale(defaultFilePath, locale);
			if(Files.exists(Paths.get(tempPath))) {
				return tempPath;
			}
		}
		return defaultFilePath;
	}
	
	/**
	 * Inserts "_" plus the language before the extension. For example, "/tpl/create.html" with
	 * Locale("pl") gives "/tpl/create_pl.html", and a path with no extension such as "/tpl/create"
	 * gives "/tpl/create_pl.". The locale must be non-null.
	 */
	public String getFilenameForLocale(String defaultFilePath, Locale locale) {
		String extension = FilenameUtils.getExtension(defaultFilePath);
		return FilenameUtils.removeExtension(defaultFilePath)
				+ "_" + locale.getLanguage()
				+ "." + extension;
	}

	
    /**
     * Fills process type, name and start date in the default text and in every locale variant. The
     * bracketed character classes match those literal tokens. quoteReplacement keeps "$" and "\"
     * in values from being read as group references, and it needs non-null values.
     */
    public void prepareContent(String p_sProcessId, String p_sProcessName, String p_sProcessStartDate)
    {
    	sEmailContent = sEmailContent.replaceAll("[@][p][r][o][c][e][s][s][t][y][p][e]", Matcher.quoteReplacement(p_sProcessId));
    	sEmailContent = sEmailContent.replaceAll("[@][p][r][o][c][e][s][s][n][a][m][e]", Matcher.quoteReplacement(p_sProcessName));
    	sEmailContent = sEmailContent.replaceAll("[@][p][r][o][c][e][s][s][s][t][a][r][t][d][a][t][e]", Matcher.quoteReplacement(p_sProcessStartDate));
    	
    	for(Map.Entry<Locale, String> contentLocale: localeEmailContents.entrySet()) {
    		String content = contentLocale.getValue();
    		content = content.replaceAll("[@][p][r][o][c][e][s][s][t][y][p][e]", Matcher.quoteReplacement(p_sProcessId));
    		content = content.replaceAll("[@][p][r][o][c][e][s][s][n][a][m][e]", Matcher.quoteReplacement(p_sProcessName));
    		content = content.replaceAll("[@][p][r][o][c][e][s][s][s][t][a][r][t][d][a][t][e]", Matcher.quoteReplacement(p_sProcessStartDate));
    		contentLocale.setValue(content);
    	}
    }

    /**
     * Runs the transactional overload inside a Shark transaction of its own and commits on
     * success. On any throwable it clears Shark caches for the transaction, rolls back and
     * rethrows as RootException, wrapping other types. A TransactionException reaching the outer
     * catch is logged instead of thrown. The transaction is cleared in finally after either
     * outcome.
     */
    public void prepareTaskContent(String p_sHttpLink, String p_sProcessId, String p_sActivityId, String p_sProcessName, String p_sProcessStartDay, String p_sProcessStartTime, String p_sActivityName, String p_sDeadline) throws Exception
    {
    	try {
	        SharkTransaction st = org.enhydra.shark.Shark.getInstance().createTransaction();
	        try {
	            prepareTaskContent(st, p_sHttpLink, p_sProcessId, p_sActivityId, p_sProcessName, p_sProcessStartDay, p_sProcessStartTime, p_sActivityName, p_sDeadline);
	            st.commit();
	        } catch (Throwable t) {
	            org.enhydra.shark.Shark.getInstance().emptyCaches(st);
	            st.rollback();
	            if(t instanceof RootException) {
		            throw (RootException) t;
		        } else {
		        	throw new RootException(t);
		        }
	        } finally {
	            SharkFunctions.ClearSharkTransaction(st);
	        }
    	} catch (TransactionException e) {
    		log.error(e.getMessage(), e);
    	}
    }
    
    /**
     * Passes no explicit user list, so getAssignedUsers reads the assignees from the activity.
     */
    public void prepareTaskContent(SharkTransaction ti, String p_sHttpLink, String p_sProcessId, String p_sActivityId, String p_sProcessName, String p_sProcessStartDay, String p_sProcessStartTime, String p_sActivityName, String p_sDeadline)
    {
    	prepareTaskContent(ti, p_sHttpLink, p_sProcessId, p_sActivityId, p_sProcessName, p_sProcessStartDay, p_sProcessStartTime, p_sActivityName, p_sDeadline, null);
    }

    /**
     * Reuses the process start day and time as the activity start day and time.
     */
    public void prepareTaskContent(SharkTransaction ti, String p_sHttpLink, String p_sProcessId, String p_sActivityId, String p_sProcessName, String p_sProcessStartDay, String p_sProcessStartTime, String p_sActivityName, String p_sDeadline, 
    		ArrayList<String> alTaskUsers)
    {
    	prepareTaskContent(ti, p_sHttpLink, p_sProcessId, p_sActivityId, 
    			p_sProcessName, p_sProcessStartDay, p_sProcessStartTime,
    			p_sActivityName, p_sProcessStartDay, p_sProcessStartTime, p_sDeadline, alTaskUsers);
    }
    /**
     * Fills placeholders in a fixed order: deadline, fixed tokens, process and activity context
     * variables, real user names, then the task and history links. Context values therefore cannot
     * override the fixed tokens, which are already replaced.
     */
    public void prepareTaskContent(SharkTransaction ti, String p_sHttpLink, String p_sProcessId, String p_sActivityId, 
    		String p_sProcessName, String p_sProcessStartDay, String p_sProcessStartTime,
    		String p_sActivityName, String p_sActivityStartDay, String p_sActivityStartTime, String p_sDeadline, 
    		ArrayList<String> alTaskUsers)
    {
        // The deadline is read as milliseconds and shown in days rounded to two decimals. For
        // example, 129600000 ms gives 129600000/1000/3600/24 = 1.5, so "1.5". Non-numeric text
        // throws NumberFormatException, which this method does not catch.
        if (p_sDeadline != null && p_sDeadline.compareToIgnoreCase("") != 0)
        {
    	    long lDeadline = new Long(p_sDeadline);
    	    float fTime = lDeadline/1000f/3600f/24f;
    	    fTime = Math.round(fTime*100f)/100f;
    	    
    	    String sDeadlineTime = fTime +"";
		    sEmailContent = sEmailContent.replace("@deadlineTime@", sDeadlineTime);
		    
		    for(Map.Entry<Locale, String> contentLocale: localeEmailContents.entrySet()) {
	    		String content = contentLocale.getValue();
	    		content = content.replace("@deadlineTime@", sDeadlineTime);
	    		contentLocale.setValue(content);
	    	}
        }

        // String.replace treats the token literally, unlike the regex replaceAll in
        // prepareContent. It throws on a null replacement, so every value passed to these
        // replacements must be non-null.
        String taskUsers = getAssignedUsers(alTaskUsers, p_sProcessId, p_sActivityId);

		sEmailContent = sEmailContent.replace("@taskUsers@", taskUsers);
		sEmailContent = sEmailContent.replace("@processtype@", p_sProcessId);
		sEmailContent = sEmailContent.replace("@processname@", p_sProcessName);
		sEmailContent = sEmailContent.replace("@activitystarttime@", p_sActivityStartTime);
		sEmailContent = sEmailContent.replace("@activitystartday@", p_sActivityStartDay);
		sEmailContent = sEmailContent.replace("@processstartday@", p_sProcessStartDay);
		sEmailContent = sEmailContent.replace("@processstarttime@", p_sProcessStartTime);
		sEmailContent = sEmailContent.replace("@activityid@", p_sActivityId);
		sEmailContent = sEmailContent.replace("@activityname@", p_sActivityName);
		
		for(Map.Entry<Locale, String> contentLocale: localeEmailContents.entrySet()) {
    		String content = contentLocale.getValue();
    		
    		content = content.replace("@taskUsers@", taskUsers);
    		content = content.replace("@processtype@", p_sProcessId);
    		content = content.replace("@processname@", p_sProcessName);
    		content = content.replace("@activitystarttime@", p_sActivityStartTime);
    		content = content.replace("@activitystartday@", p_sActivityStartDay);
    		content = content.replace("@processstartday@", p_sProcessStartDay);
    		content = content.replace("@processstarttime@", p_sProcessStartTime);
    		content = content.replace("@activityid@", p_sActivityId);
    		content = content.replace("@activityname@", p_sActivityName);
    		
    		contentLocale.setValue(content);
    	}
		
		
        
    	try
        {
	        // Shark admin credentials are read from Shark properties with double quotes stripped.
	        // A missing property throws here and is caught by the outer handler, which skips
	        // context substitution but still builds the links.
	        String username = org.enhydra.shark.Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
	        String password = org.enhydra.shark.Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
	
            org.enhydra.shark.api.client.wfservice.ExecutionAdministration ea = null;
            WfProcess process = null;
            // retry fetching the process up to 5 times
            int i = 0;
            // Up to five attempts, with no pause between them, each reconnecting before fetching
            // the process. If all five fail, process stays null and the error branch below logs
            // it.
            while (i < 5) {
            	try {
        			ea = org.enhydra.shark.Shark.getInstance().getAdminInterface().getExecutionAdministration();
                    ea.connect(ti, username, password, "KlientTestowy", null);
                    process = ea.getProcess(ti, p_sProcessId);
                    break;
            	} catch (Exception e) {
                	log.warn("Brak możliwości pobrania processu. Próba : " + i + e.getLocalizedMessage());
                	i++;
                	
            	}
            }
        
            try {
            if (process != null)
            {
		        Map<String, Object> context = null;
		        final int NUM_OF_TRIES = 5;
		        // Up to five attempts with no pause. If all fail, an empty map is used. In that
		        // case no variable tokens change and replaceRealusernames removes every
		        // "@realusername_...@" token.
		        for(int j=0;j<NUM_OF_TRIES;j++){
					try {
						context = getContext(p_sProcessId, p_sActivityId);
						break;
					}catch (Exception e) {
						log.warn("Brak możliwości pobrania kontekstu. Próba : " + j + e.getLocalizedMessage());	
					}
        		}
                
                
                if (context == null) {
                	context = new HashMap<String, Object>();
                }
                // Each context variable "name" fills the token "@name@". A null value becomes "".
                // A Double uses the bundle locale's symbols with the separator forced to
                // PlusWorkflow.decimalSeparator, up to 19 fraction digits, and no grouping or
                // trailing zeros: 1234.50 becomes "1234" + separator + "5". A Date uses
                // "yyyy-MM-dd HH:mm:ss", and other values use toString. All values are
                // HTML-escaped, so "<b>" becomes "&lt;b&gt;".
                Iterator iterIndeces = context.keySet().iterator();
                while (iterIndeces.hasNext())
                {
                    String sVariableName = (String)iterIndeces.next();
                    if (context.containsKey(sVariableName))
                    {
	                    Object objValue = context.get(sVariableName);
	                    String sValue = null;
	                    if(objValue == null) {
	                    	sValue = "";
	                    } else if(objValue instanceof Double){
							Double dValue = (Double)objValue;
							DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(getoMessage().getBundle().getLocale());
							decimalFormatSymbols.setDecimalSeparator(PlusWorkflow.decimalSeparator);
							Format doubleFormat = new DecimalFormat("0.###################", decimalFormatSymbols);
							sValue = doubleFormat.format(dValue);
						} else if(objValue instanceof Date){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							sValue = sdf.format(objValue);
						}  else {
		                    sValue = objValue.toString();
	                    }
	                    sValue = StringEscapeUtils.escapeHtml(sValue);
	                    sEmailContent = sEmailContent.replace("@" + sVariableName + "@", sValue);
	                    
	                    for(Map.Entry<Locale, String> contentLocale: localeEmailContents.entrySet()) {
	                		String content = contentLocale.getValue();
	                		content = content.replace("@" + sVariableName + "@", sValue);
	                		contentLocale.setValue(content);
	                	}
                    }
                }
                
                // Runs after the plain variable tokens. A "@realusername_x@" token does not
                // contain "@x@", so it survives that pass.
                sEmailContent = replaceRealusernames(sEmailContent, context);
                for(Map.Entry<Locale, String> contentLocale: localeEmailContents.entrySet()) {
            		String content = contentLocale.getValue();
            		content = replaceRealusernames(content, context);
            		contentLocale.setValue(content);
            	}
            }
            else
            {
                // With no process, every context and real-name token stays in the text as written.
                log.error("Process ["+ p_sProcessId +"] not found.");
            }
            } finally {
            // Disconnects on every path that got past the retry loop, whether or not the context
            // was found.
            ea.disconnect(ti);
            }

        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        
        // A trailing "/" is trimmed so each path joins with a single slash. With no activity id,
        // both tokens link to the process history. For a "close" or "end" notification, both link
        // to the activity history. Otherwise "@link@" opens the task, e.g. base "x/", activity
        // "a1", process "p1" gives "<a href=x/ProcesActivity.do?activityId=a1&processKey=p1>" plus
        // the label. p_sHttpLink must be non-null.
        String sLink = "";
        String sHistoryLink = "";
        if(p_sHttpLink.endsWith("/")) {
        	p_sHttpLink = p_sHttpLink.substring(0, p_sHttpLink.length() - 1);
        }
        if(StringUtils.isBlank(p_sActivityId)) {
        	sHistoryLink = StringUtils.join(new String[]{p_sHttpLink, "/ShowProcessHistory.do?ProcessId=", p_sProcessId});
        	sHistoryLink = StringUtils.join(new String[]{"<a href=", sHistoryLink, ">", MessageHelper.getMessage("Przejdz_do_historii_procesu"), "</a>"});
        	sLink = sHistoryLink;
        } else {
        	sHistoryLink = StringUtils.join(new String[]{p_sHttpLink, "/ShowDetailHistory.do?histActivityId=",
        			p_sActivityId, "&ProcessId=", p_sProcessId});
        	sHistoryLink = StringUtils.join(new String[]{"<a href=", sHistoryLink, ">", MessageHelper.getMessage("Zobacz_zadanie"), "</a>"});
        	if(StringUtils.equals(sNotificationType, "close") || StringUtils.equals(sNotificationType, "end")){
        		sLink = sHistoryLink;
			} else {
				sLink = StringUtils.join(new String[]{p_sHttpLink, "/ProcesActivity.do?activityId=", 
						p_sActivityId, "&processKey=", p_sProcessId});
	        	sLink = StringUtils.join(new String[]{"<a href=", sLink, ">", MessageHelper.getMessage("Przejdz_do_zadania"), "</a>"});
			}
        }
        log.debug("sHistoryLink:" + sHistoryLink);
        log.debug("sLink:" + sLink);
        sEmailContent = sEmailContent.replace("@link@", sLink);
        sEmailContent = sEmailContent.replace("@historylink@", sHistoryLink);
        for(Map.Entry<Locale, String> contentLocale: localeEmailContents.entrySet()) {
    		String content = contentLocale.getValue();
    		content = content.replace("@link@", sLink);
    		content = content.replace("@historylink@", sHistoryLink);
    		contentLocale.setValue(content);
    	}
    }

    /**
     * Collects the distinct variable names used in tokens, then reads each one from the context as
     * a ";"-separated list of user names. Each name maps to that user's full name, or "" if the
     * user is unknown. The results are joined with ", " and HTML-escaped, so "u1;u2" with u2
     * unknown gives "<full name of u1>, ". A missing or non-String value removes the token with a
     * warning.
     */
    private String replaceRealusernames(String content, Map<String, Object> context) {
    	Set<String> userVariables = new HashSet<>();
    	Matcher matcher = REALUSERNAME_PATTERN.matcher(content);
    	while(matcher.find()) {
    		userVariables.add(matcher.group(1));
    	}
    	
    	UserService userService = ServiceFactory.getUserService();
    	for(String variable: userVariables) {
    		Object value = context.get(variable);
    		if(!(value instanceof String)) {
    			log.warn("Could not resolve user real name: variable [" + variable + "] does not exists in process context");
    			content = content.replace("@realusername_" + variable + "@", "");
    			continue;
    		}
    		String[] semicolonSplit = ((String) value).split(";");
    		List<String> realUserNames = new ArrayList<String>();
			for(String splitValue: semicolonSplit) {
				User user = userService.getUser(splitValue);
				if(user != null) {
					realUserNames.add(user.getFullName());
				} else {
					realUserNames.add("");
				}
			}
    		
    		// split drops trailing empty strings, so a value made only of semicolons such as ";;"
    		// yields no names. The token then stays unreplaced, while "" yields one empty name and
    		// becomes "".
    		if(!realUserNames.isEmpty()) {
    			content = content.replace("@realusername_" + variable + "@", StringEscapeUtils.escapeHtml(StringUtils.join(realUserNames.toArray(new String[0]), ", ")));
    		}
    	}
    	
    	return content;
    }
    
    /**
     * Returns process and activity contexts.
     * 
     * @param processId
     * @param activityId
     * @return map with process and/or activity context
     */
    private Map<String, Object> getContext(String processId, String activityId) {
    	// With a non-blank activity id, activity variables are merged into the process context
    	// map, overriding process variables with the same name.
    	ProcessService processService = ServiceFactory.getProcessService();
    	ActivityService activityService = ServiceFactory.getActivityService();
    	
    	Map<String, Object> processContext = processService.getProcessContext(processId);
    	if(StringUtils.isNotBlank(activityId)) {
    		Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
    		processContext.putAll(activityContext);
    	}
    	return processContext;
    }
    
	/**
	 * Sends with no locale, so the subject uses an empty-locale translator and the body uses
	 * sEmailContent.
	 */
	public void SendEmail(final String recipient) {
		SendEmail(recipient, null);
	}

	/**
	 * A blank recipient is skipped. When the buffered sender is enabled, it gets a UTF-8 HTML
	 * message from the default session sender and the method returns. The body comes from the
	 * matching locale variant if present. Any exception there is logged and falls through to the
	 * timer path, so a failed buffered send is retried by direct sending.
	 */
	public void SendEmail(final String recipient, Locale locale) {
		if (StringUtils.isBlank(recipient)) {
			log.debug("Empty recipient");
			return;
		}

		BufferedMailSender sender = BufferedMailSender.getInstance();
		if (sender.enabled()) {
			try {
				MimeMessageHelper mimeMessage = new MimeMessageHelper(sender.createMimeMessage(), "UTF-8");
				mimeMessage.setFrom(DefaultMailSession.from(), DefaultMailSession.fromPersonal());
				mimeMessage.setTo(recipient);

				I18NCustom translator = null;
				if (locale != null) {
					translator = new I18NCustom(locale);
				} else {
					translator = new I18NCustom(new Locale(""));
				}
				// getStringSilent is used here, while the timer path uses getString for the same
				// subject key.
				mimeMessage.setSubject(translator.getStringSilent(sEmailSubcject));

				if (locale != null && localeEmailContents.containsKey(locale)) {
					mimeMessage.setText(localeEmailContents.get(locale), true);
				} else {
					mimeMessage.setText(sEmailContent, true);
				}
				BufferedMailSender.getInstance().send(mimeMessage);

				return;
			} catch (Exception e) {
				log.error("", e);
			}
		}

		// Starts a new Timer per call. Its task runs once after 5000 ms, then sleeps a random 0 to
		// 10000 ms, so delivery comes 5 to 15 seconds after the call. The task reads the content
		// fields when it runs, not when SendEmail is called. Cancelling the timer in finally ends
		// its thread.
		java.util.Timer timer2 = new java.util.Timer();
		final String finalRecepient = recipient;

		timer2.schedule(new java.util.TimerTask() {
			public void run() {
				try {
					log.debug("******************************SendEmail********************");
					try {
						double dRand = Math.random() * 10000;
						// The random value is pushed as a log context so the lines from one send
						// can be grouped. It is popped after the inner catches.
						org.apache.log4j.NDC.push("***Send email:" + dRand + "***");

						log.debug("Try send1");
						// Built once, from the SMTP settings and sSourceAddress as they are on the
						// first fallback run. Later changes to those fields do not reach an
						// existing client.
						if (m_oMailClient == null) {
							m_oMailClient = new MailClient(sUser, sSMTPUser, sUserPassword, sMailServer, sSMTPMailServer, sSMTPPortNo, sSMTPAuth, false,
									sEmail, sUseSsl, sStartTls);
							m_oMailClient.setSourceAddress(sSourceAddress);
						}

						log.debug("Try send2:" + sUser);
						Thread.sleep((long) dRand);
						if (finalRecepient != null && finalRecepient.compareToIgnoreCase("") != 0) {
							I18NCustom translator = null;
							if (locale != null) {
								translator = new I18NCustom(locale);
							} else {
								translator = new I18NCustom(new Locale(""));
							}
							String translatedSubject = translator.getString(sEmailSubcject);

							if (locale != null && localeEmailContents.containsKey(locale)) {
								m_oMailClient.sendMessage(finalRecepient, translatedSubject, localeEmailContents.get(locale), true);
							} else {
								m_oMailClient.sendMessage(finalRecepient, translatedSubject, sEmailContent, true);
							}
							log.debug("Try send3:" + finalRecepient);
						} else {
							log.debug("Empty finalRecepient.");
						}
					} catch (MessagingException e) {
						log.error(e.getMessage(), e);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
					org.apache.log4j.NDC.pop();
				} catch (Exception e) {
					log.error(e.getMessage(), e);

				} finally {
					timer2.cancel();
				}
			}
		}, 5000);
	}
    
	public String getSProcessName() {
		return sProcessName;
	}

	public void setSProcessName(String processName) {
		sProcessName = processName;
	}

	public String getSProcessStartDate() {
		return sProcessStartDate;
	}

	public void setSProcessStartDate(String processStartDate) {
		sProcessStartDate = processStartDate;
	}

	public String getSProcessTypeId() {
		return sProcessTypeId;
	}

	public void setSProcessTypeId(String processTypeId) {
		sProcessTypeId = processTypeId;
	}

   	public String getSTaskTypeId() {
		return sTaskTypeId;
	}

	public void setSTaskTypeId(String taskTypeId) {
		sTaskTypeId = taskTypeId;
	}

 	public String getSTemplateFile() {
		return sTemplateFile;
	}

	public void setSTemplateFile(String templateFile) {
		sTemplateFile = templateFile;
	}

    public String getSEmail() {
		return sEmail;
	}

	public void setSEmail(String email) {
		sEmail = email;
	}

	public I18N getoMessage() {
		return oMessage;
	}

	public void setoMessage(I18N oMessage) {
		this.oMessage = oMessage;
	}

	/**
	 * Must be set before the first fallback send to take effect, because the MailClient is only
	 * created once per instance.
	 */
	public void setSourceAddress(String sourceAddress) {
		sSourceAddress = sourceAddress;
	}
	
	/**
	 * Zwraca użytkowników przydzielonych do zadania, rozdzielonych przecinkami
	 * @param alTaskUsers
	 * @param processId
	 * @param activityId
	 */
	public String getAssignedUsers(List<String> alTaskUsers, String processId, String activityId){
		// Returns "" for a blank activity id. Otherwise it resolves users from the explicit list
		// if that is non-empty. If not, it uses the activity's resource id, or, when that is
		// empty, the activity's assignments in the set's iteration order. Unknown users are
		// skipped, and names are joined with ", ", so users named A and B give "A, B".
		String taskUsers = "";
		if(StringUtils.isNotBlank(activityId)){
			UserService us = ServiceFactory.getUserService();
			List<User> users = new ArrayList<User>();
			if(CollectionUtils.isNotEmpty(alTaskUsers)){
				for(String userName: alTaskUsers){
					users.add(us.getUser(userName));
				}
			} else {
				ActivityService as = ServiceFactory.getActivityService();
				ActivityEntity activity = (ActivityEntity) as.getActivity(processId, activityId, new String[]{"assignments"});
				String userName = activity.getResourceId();
				if (StringUtils.isEmpty(userName)){
					Set<ActivityAssignment> assignments = activity.getAssignments();
					if (CollectionUtils.isNotEmpty(assignments)){
						for(ActivityAssignment assignment: assignments){
							users.add(us.getUser(assignment.getUserName()));
						}
					}
				} else {
					users.add(us.getUser(userName));
				}
			} 
			for(User user: users){
				if(user == null) {
					continue;
				}
				// The separator check looks at the text built so far. If the first full name is
				// blank, the next name is added without a leading ", ".
				if(StringUtils.isBlank(taskUsers)) {
		        	taskUsers = StringUtils.join(new String[]{taskUsers, user.getFullName()});
				} else {
					taskUsers = StringUtils.join(new String[]{taskUsers, ", ", user.getFullName()});
				}
			}
		}
		return taskUsers;
	}
	
}
