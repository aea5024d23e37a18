/*
 * Handles a Struts request that imports users from an LDAP directory into a chosen domain, then
 * reloads the user list for display. A session holding a "username" attribute is required; without
 * one the request forwards to "disconnect". Import options come from ImportUserForm, the domain is
 * looked up through DBManagement, and its name goes with the filter, group name and flags to
 * LDAPManager.addUsersFromLdap. The outcome is reported through the "messageType" and "message"
 * request attributes, and whatever the outcome, the page forwards to "showNewUsers" with a fresh
 * user list.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.ldap.LDAPManager;
import com.talrarex.struts.form.ImportUserForm;
import com.talrarex.util.UserInfo;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImportLDAPUserAction extends Action {

    public static Logger log = Logger.getLogger(ImportLDAPUserAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// getSession(false) does not create a session, so an expired one is sent to "disconnect"
		// instead of getting an empty session.
		HttpSession session = request.getSession(false);
		if(session == null || session.getAttribute("username")== null)
			return mapping.findForward("disconnect");  
		else {
            String sUserName = (String)session.getAttribute("username");    
            DBManagement dbm = new DBManagement();
			
			String domainName;
			String sDomainGroup;
			boolean toDefaultGroup;
			boolean toLDAPGroup;
            boolean createGroup;

			ImportUserForm importUserForm = (ImportUserForm) form;
			String sFormFilter = importUserForm.getSearchFilter();		
			String domainId = importUserForm.getDomainId();
			sDomainGroup = MessageHelper.getMessage("Uzytkownicy_domenowi");
			toDefaultGroup = importUserForm.isToDefaultGroup();
			toLDAPGroup = importUserForm.isToLDAPGroup();
            createGroup = importUserForm.isCreateGroup();
            
            DomainTable domain = dbm.getDomain(domainId);

			/*Jesli nie wybrano domeny, ustawiany jest komunikat bledu*/
			if(domain == null){
				request.setAttribute("messageType", "error");
	            request.setAttribute("message", MessageHelper.getMessage("Musisz_wybrac_domene"));					
			}
			
			/*Jesli wpisano nazwe grupy uzytkownikow zostanie ona podmieniona*/
			if (importUserForm.getLdapUserGroupName() != null
					&& importUserForm.getLdapUserGroupName().compareTo("") != 0) {
				sDomainGroup = importUserForm.getLdapUserGroupName();
			}
			if (domain != null) {
			try {

                domainName = domain.getDomainName();
				
                LDAPManager.addUsersFromLdap(domainName, sFormFilter, sDomainGroup, toDefaultGroup, toLDAPGroup, createGroup);
                
                // "auditSuccess" is set only when addUsersFromLdap returns without throwing.
                request.setAttribute("auditSuccess", true);

				request.setAttribute("messageType", "success");
	            request.setAttribute("message", MessageHelper.getMessage("ldapImport.admin.success"));	
			} catch(TooManyUsersException e)
			{
				// Caught before the general handler so the user sees a message quoting the
				// license's maximum user count.
				log.warn("U\u017cytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczb\u0119 u\u017cytkownik\u00f3w powy\u017cej " + LicenseAccessor.getInstance().getMaxUsers());
				request.setAttribute("messageType", "error");
	            request.setAttribute("message", MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej") + " " + LicenseAccessor.getInstance().getMaxUsers() + ".");
			}
			catch(Exception e) {
				// Any other failure is logged with its stack trace, and the user gets only the
				// generic error text.
				log.error("LDAP user import failed", e);
				request.setAttribute("messageType", "error");
	            request.setAttribute("message", MessageHelper.getMessage("ldapImport.admin.error"));	
			}
			}


			UsersAdminAction userAdminAction = new UsersAdminAction();
			ArrayList<UserInfo> alUserList = userAdminAction.GetUserListFromDB(request, sUserName);
			
			// The page-size fields are read from the same UsersAdminAction instance after
			// GetUserListFromDB has run on it.
			request.setAttribute("iMaxPageSize", userAdminAction.sMaxSize);
			request.setAttribute("iPageSize", userAdminAction.sPageSize);
			request.setAttribute("usersInfo", alUserList);
            
            return mapping.findForward("showNewUsers"); 
		}
	}

}
