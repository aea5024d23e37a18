/*
 * Handles login requests carrying username, password and domainId, and replies with a small object
 * literal holding success, license and msg fields. doPost first asks the license check; if it
 * reports a problem, only the user named admin may go on. It then checks the session limit and
 * picks an LDAP authenticator for a named domain or the Shark one for the built-in plusworkflow
 * domain. On success it sets the user's language from the browser once, inside a Hibernate
 * transaction, and notifies the user; doGet delegates to doPost.
 */
package com.talrarex.servlet.authorization;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.database.notifications.Notification;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18N;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.LdapAuthenticator;
import com.talrarex.security.authentication.SharkAuthenticator;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.NextSessionNotAllowedException;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class UserAuthorizationServlet extends HttpServlet {
    
    private static final Logger log = Logger.getLogger(UserAuthorizationServlet.class);
    
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
    {
        doPost(req,resp);
    }

    @Override
    public void doPost(HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException
    {
        // getSession() creates a session when none exists, because the authenticators are handed
        // one.
        HttpSession session = request.getSession();
        I18N translator = new I18N(request);
        try 
        {
            // Replies use unquoted keys such as {success:true}, so they are JavaScript object
            // literals rather than strict JSON.
            response.setContentType("application/json");
	    	response.setCharacterEncoding("UTF-8");
            
            String username = request.getParameter("username");
            String password = request.getParameter("password");
            String domain = request.getParameter("domainId");
            Authenticator authenticator = null;
            WorkflowPrincipal principal=null;
            String validationMsg = LicenseVerificator.validateOnLogin();
            // A null or empty message from validateOnLogin means the license is valid.
            boolean validation = StringUtils.isEmpty(validationMsg);
            // With validation false the test reduces to !username.equals("admin"): an invalid
            // license blocks every user except admin, who goes on and later receives license:false
            // with the validation message; with a valid license the test is false.
            if(!validation && !(validation || username.equals("admin")))
            {
                String msg = MessageHelper.getMessage("Wystapil_problem_z_licencja_systemu") + ". " + MessageHelper.getMessage("Skontaktuj_sie_z_administratorem_systemu") + ".";
            	response.getWriter().write("{success:false, license:false, msg: \"" + msg + "\" }");
                log.warn(validationMsg);
            }
            else if(LicenseVerificator.isNextSessionAllowed())
            {
                // userId is the key used for language settings and notifications; for a domain
                // login it becomes domain name plus slash plus user name, e.g. user "user1" in
                // domain "CORP" gives "CORP/user1".
                String userId = username;

	            // A blank domain or the literal "plusworkflow" selects the built-in login; any
	            // other value is looked up as a domain record by id.
	            if(!StringUtils.isBlank(domain) && 
	            	!domain.equals("plusworkflow"))
	            {

	                DBManagement dbManagement = new DBManagement();
	                DomainTable domainTable = dbManagement.getDomain(domain);
	                principal = 
	            		new WorkflowPrincipal(username, password, 
	    					domainTable.getId().toString(), domainTable.getDomainName());
	            	
	                authenticator = new LdapAuthenticator(principal, session);
	                userId = domainTable.getDomainName() + "/" + userId;
	            }
	            else
	            { 
	            	principal = new WorkflowPrincipal(username, password);
	            	
	            	authenticator = new SharkAuthenticator(principal, session,
	                	AuthenticationInterceptor.LoginType.PLUSWORKFLOW);
	            }
            
	            log.debug("userId: "+userId);
	            
				if(authenticator.authenticate()){
				    // Admin can only reach here with an invalid license through the exception in
				    // the check above, so this is where that warning is passed to the client.
				    if(!validation && username.equals("admin"))
					{
						response.getWriter().write("{success:true, license:false, msg: \"" + validationMsg + "\" }");
					}
					else
					{
						response.getWriter().write("{success:true}");
					}
					log.info("Uwierzytelnienie użytkownika: " + username + " w domenie: " + domain + " powiodło się.");
					// A failure while setting the language is only logged and does not change the
					// success reply already written.
					try {
						processLocaleForNewUser(userId, 
							AbstractI18N.getFromBrowserSettings(request));
					} catch (Exception ex) {
						log.error("Nie można ustawić języka użytkownikowi: " + userId, ex);
					}
					// The flag is set only on this successful path.
					request.setAttribute("auditSuccess", true);
				}
				else
				{
					String msg = translator.getString("Autoryzacja_zakonczona_niepomyslnie") + ".";
                	response.getWriter().write("{success:false, license:true, msg: \"" + msg + "\" }");
					log.warn("Uwierzytelnienie użytkownika: " + username + " w domenie: " + domain + " nie powiodło się.");
				}
            }
            else
            {
            	// The exception is created only for its translated message and is never thrown.
            	NextSessionNotAllowedException exception = new
            		NextSessionNotAllowedException();
            	response.getWriter().write("{success:false, license:false, msg: \"" + 
        			exception.getMessageTranslated() + "\" }");
				log.warn("Limit zalogowanych użytkowników wykorzystany.");
            }
            
        } 
        catch (Exception ex) 
        {
            log.error(ex.getMessage(), ex);
            // Any exception in the steps above, including a missing parameter or domain record,
            // ends here with a generic unknown-error reply.
            response.getWriter().write("{success:false,msg:\"" + 
            		translator.getString("Nieznany_blad") +"\" }");
        }   
    }
	
	@SuppressWarnings("serial")
	private void processLocaleForNewUser(final String username, final Locale browserLocale) {
		// The check and both updates run in one Hibernate transaction, so an unchecked exception
		// rolls back the setting together with the notification.
		TransactionTemplate template = new
			TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		template.execute(new TransactionCallbackWithoutResult() {
			
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// The browser language is applied only when it is supported and the user has no
				// language yet, so an existing choice is never overwritten; a null locale skips
				// everything.
				if (browserLocale != null && AbstractI18N.isLocaleSupported(browserLocale) &&
					!hasLanguageSetting(username)) {
				
					log.debug("Brak ustawień języka dla użytkownika: " + username);
					setUserLocale(username, browserLocale);
					notifyUserAboutLanguage(username, browserLocale);
					log.debug("Ustawiono język \"" + browserLocale.getLanguage() + 
						"\" użytkownikowi \"" + username + "\"");	
				}
			}
		});
	}
	
	private boolean hasLanguageSetting(String username) {
		UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
		String lang = userSettingsService.getSetting(username, UserSettingsService.UserSetting.LANGUAGE);
		// A null or empty stored value counts as no setting.
		return StringUtils.isNotEmpty(lang);
	}
	
	private void setUserLocale(String username, Locale locale) {
		UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
		// Only the language code is stored, e.g. "pl" for the locale pl_PL, so the country part is
		// dropped.
		userSettingsService.setUserSetting(username, 
			UserSettingsService.UserSetting.LANGUAGE, locale.getLanguage());
	}
	
	private void notifyUserAboutLanguage(String username, Locale locale) {
		Notification notification = new Notification();
		// The language name shown is read from the languageName message key and inserted into the
		// newLanguageForUser text.
		String languageTranslation = MessageHelper.getMessage("languageName");
		notification.setFailure(false);
		notification.setMessage(MessageHelper.getMessage("newLanguageForUser", 
			new Object[] {languageTranslation}));
		notification.setSender("System");
		// The notification goes to one user, addressed by the same userId key used for the
		// setting.
		NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER, 
			username);
		NotificationManager.add(notification, receiver);
	}
    
}
