/*
 * Exposes an LDAP user import as a scheduled task in four overloads of importFromLDAP, all
 * registered under the same task name. Each shorter overload fills its missing parameters with
 * fixed defaults and calls the overload with the next larger parameter list. The call path is 9 →
 * 10 → 11 → 13 parameters, and only the 13-parameter version does work. That version logs its
 * arguments, turns the textual flags into booleans and hands everything to
 * LDAPManager.addUsersFromLdap. A license user limit reported during the import is caught and
 * logged instead of failing the task.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;

import org.apache.log4j.Logger;

public class ImportFromLDAP extends AbstractAdvancedTask {

	/**
	 * Static logger shared by every overload of the task.
	 */
	public static Logger log = Logger.getLogger(ImportFromLDAP.class);
	
	/**
	 * Variant without an import filter; it adds an empty filter string.
	 */
	@Deprecated(since = "4.2")
	@AdvancedTask(
			name = "ldapImport.scheduledtask.name",
			description = "ldapImport.scheduledtask.description",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N)
	public void importFromLDAP(
			@TaskParam(name = "Nazwa_domeny") String domainName,
			@TaskParam(name = "DN_path", description = "ldapImport.DN_path.desc") String DNPath,
			@TaskParam(name = "ldapImport.defaultGroup", description = "ldapImport.defaultGroup_desc") String domainGroup,
    		@TaskParam(name = "ldapImport.toDefaultGroup", description = "ldapImport.toDefaultGroup_desc") String toDefaultGroup,
    		@TaskParam(name = "ldapImport.toLDAPGroup", description = "ldapImport.toLDAPGroup_desc") String toLDAPGroup,
    		@TaskParam(name = "ldapImport.createGroup", description = "ldapImport.createGroup_desc") String createGroup,
    		@TaskParam(name = "ldapImport.synchronize", description = "ldapImport.synchronize_desc") String synchronize,
    		@TaskParam(name = "ldapImport.defaultUser", description = "ldapImport.defaultUser_desc") String defaultUser,
    		@TaskParam(name = "ldapImport.excludedGroups", description = "ldapImport.excludedGroups_desc") String	excludedGroups) {
    	
		// Eleven-argument call with "" as formFilter, so it resolves to the 10-parameter overload.
		this.importFromLDAP(domainName, DNPath, "", domainGroup, toDefaultGroup, toLDAPGroup, createGroup, synchronize, defaultUser, excludedGroups);
    }
    
	/**
	 * Variant without the deactivation parameter; it supplies a default for it.
	 */
	@Deprecated(since = "4.2")
	@AdvancedTask(
			name = "ldapImport.scheduledtask.name",
			description = "ldapImport.scheduledtask.description",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N)
    public void importFromLDAP(
        @TaskParam(name = "Nazwa_domeny") String domainName,
        @TaskParam(name = "DN_path", description = "ldapImport.DN_path.desc") String DNPath, 
        @TaskParam(name = "importFilter", description = "ldapImport.importFilter.desc") String formFilter,
    	@TaskParam(name = "ldapImport.defaultGroup", description = "ldapImport.defaultGroup_desc") String domainGroup,
        @TaskParam(name = "ldapImport.toDefaultGroup", description = "ldapImport.toDefaultGroup_desc") String toDefaultGroup,
        @TaskParam(name = "ldapImport.toLDAPGroup", description = "ldapImport.toLDAPGroup_desc") String toLDAPGroup,
        @TaskParam(name = "ldapImport.createGroup", description = "ldapImport.createGroup_desc") String createGroup,
        @TaskParam(name = "ldapImport.synchronize", description = "ldapImport.synchronize_desc") String synchronize,
        @TaskParam(name = "ldapImport.defaultUser", description = "ldapImport.defaultUser_desc") String defaultUser,
        @TaskParam(name = "ldapImport.excludedGroups", description = "ldapImport.excludedGroups_desc") String	excludedGroups) {
    	
    	// Passes "<all>" as deactivationUsersFromGroups, placed before defaultUser, which selects
    	// the 11-parameter overload.
    	this.importFromLDAP(domainName, DNPath, formFilter, domainGroup, toDefaultGroup, toLDAPGroup, createGroup, synchronize, "<all>", defaultUser, excludedGroups);
    }
	
	/**
	 * Variant without the skip flags; both are defaulted to the text "false".
	 */
	@Deprecated(since = "4.2")
	@AdvancedTask(
			name = "ldapImport.scheduledtask.name",
			description = "ldapImport.scheduledtask.description",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N)
    public void importFromLDAP(
        @TaskParam(name = "Nazwa_domeny") String domainName,
        @TaskParam(name = "DN_path", description = "ldapImport.DN_path.desc") String DNPath,
        @TaskParam(name = "importFilter", description = "ldapImport.importFilter.desc") String formFilter,
    	@TaskParam(name = "ldapImport.defaultGroup", description = "ldapImport.defaultGroup_desc") String domainGroup,
        @TaskParam(name = "ldapImport.toDefaultGroup", description = "ldapImport.toDefaultGroup_desc") String toDefaultGroup,
        @TaskParam(name = "ldapImport.toLDAPGroup", description = "ldapImport.toLDAPGroup_desc") String toLDAPGroup,
        @TaskParam(name = "ldapImport.createGroup", description = "ldapImport.createGroup_desc") String createGroup,
        @TaskParam(name = "ldapImport.synchronize", description = "ldapImport.synchronize_desc") String synchronize,
        @TaskParam(name = "ldapImport.deactivationUsersFromGroups", description = "ldapImport.deactivationUsersFromGroups_desc") String deactivationUsersFromGroups,
        @TaskParam(name = "ldapImport.defaultUser", description = "ldapImport.defaultUser_desc") String defaultUser,
        @TaskParam(name = "ldapImport.excludedGroups", description = "ldapImport.excludedGroups_desc") String	excludedGroups) {
    	
    	// The two trailing "false" strings parse to false below, so substitutions and
    	// notifications are not skipped.
    	this.importFromLDAP(domainName, DNPath, formFilter, domainGroup, toDefaultGroup, toLDAPGroup, createGroup, synchronize, deactivationUsersFromGroups, defaultUser, excludedGroups, "false", "false");
    }
	
	/**
	 * The full variant that performs the import. Its flag parameters arrive as strings so the task
	 * form can pass plain text.
	 */
	@AdvancedTask(
			name = "ldapImport.scheduledtask.name",
			description = "ldapImport.scheduledtask.description",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N)
    public void importFromLDAP(
        @TaskParam(name = "Nazwa_domeny") String domainName,
        @TaskParam(name = "DN_path", description = "ldapImport.DN_path.desc") String DNPath,
        @TaskParam(name = "importFilter", description = "ldapImport.importFilter.desc") String formFilter,
    	@TaskParam(name = "ldapImport.defaultGroup", description = "ldapImport.defaultGroup_desc") String domainGroup,
        @TaskParam(name = "ldapImport.toDefaultGroup", description = "ldapImport.toDefaultGroup_desc") String toDefaultGroup,
        @TaskParam(name = "ldapImport.toLDAPGroup", description = "ldapImport.toLDAPGroup_desc") String toLDAPGroup,
        @TaskParam(name = "ldapImport.createGroup", description = "ldapImport.createGroup_desc") String createGroup,
        @TaskParam(name = "ldapImport.synchronize", description = "ldapImport.synchronize_desc") String synchronize,
        @TaskParam(name = "ldapImport.deactivationUsersFromGroups", description = "ldapImport.deactivationUsersFromGroups_desc") String deactivationUsersFromGroups,
        @TaskParam(name = "ldapImport.defaultUser", description = "ldapImport.defaultUser_desc") String defaultUser,
        @TaskParam(name = "ldapImport.excludedGroups", description = "ldapImport.excludedGroups_desc") String	excludedGroups,
    	@TaskParam(name = "ldapImport.skipSubstitutions", description = "ldapImport.skipSubstitutions_desc") String skipSubstitutions,
    	@TaskParam(name = "ldapImport.skipNotifications", description = "ldapImport.skipNotifications_desc") String skipNotifications) {
    	
    	log.info( "************************ importFromLDAP(" + 
    			"domainName=" + domainName + 
    			", DN_path=" + DNPath + 
    			", importFilter=" + formFilter +
    			", defaultGroup=" + domainGroup + 
    			", toLDAPGroup=" + toLDAPGroup +
    			", createGroup=" + createGroup + 
    			", synchronize=" + synchronize + 
    			", deactivationUsersFromGroups=" + deactivationUsersFromGroups +
    			", defaultUser=" + defaultUser +
    			", excludedGroups=" + excludedGroups + 
    			", skipSubstitutions=" + skipSubstitutions +
    			", skipNotifications=" + skipNotifications +
    			") *************************");

        try {
        	// Boolean.parseBoolean returns true only for "true" in any letter case. For example
        	// "TRUE" gives true, while "yes", "1", an empty string or null give false.
        	// deactivationUsersFromGroups, defaultUser and excludedGroups are passed on as
        	// unparsed strings.
        	boolean synchronizeBool = Boolean.parseBoolean(synchronize);
        	boolean toDefaultGroupBool = Boolean.parseBoolean(toDefaultGroup);
        	boolean toLDAPGroupBool = Boolean.parseBoolean(toLDAPGroup);
        	boolean createGroupBool = Boolean.parseBoolean(createGroup);
        	boolean skipSubstitutionsBool = Boolean.parseBoolean(skipSubstitutions);
        	boolean skipNotificationsBool = Boolean.parseBoolean(skipNotifications);
        	
        	// All LDAP reading, user creation, grouping and synchronization happen inside this
        	// call; the order of arguments must match its signature.
        	LDAPManager.addUsersFromLdap(domainName, DNPath, formFilter, domainGroup, toDefaultGroupBool, toLDAPGroupBool, createGroupBool, synchronizeBool, deactivationUsersFromGroups, defaultUser, excludedGroups, skipSubstitutionsBool, skipNotificationsBool);
        } catch (TooManyUsersException ex) {
        	// When the license user limit is exceeded, the task logs the license maximum as a
        	// warning and returns normally. Only TooManyUsersException is handled here.
        	log.warn("Użytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczbę użytkowników powyżej " + LicenseAccessor.getInstance().getMaxUsers());
        } 
    }

}
