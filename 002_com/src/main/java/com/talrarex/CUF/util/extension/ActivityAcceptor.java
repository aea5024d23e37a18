package com.talrarex.CUF.util.extension;

import com.talrarex.util.Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Kept as a deprecated entry point; every acceptance goes through ActivityService.acceptActivity.
 */
@Deprecated
public class ActivityAcceptor {

	private Logger log = Logger.getLogger(ActivityAcceptor.class);
	protected ActivityManager am = new ActivityManager();
	private boolean acceptWithoutActions = false;
	protected ActivityFinder af = new ActivityFinder();

	/**
	 * The ignoreOwnership flag is not passed on; every call sets it to true.
	 */
	private void acceptActivity(String activityId, String processId, 
			String userName, String acceptButtonActionName, 
			Map<String, Object> contextMap, boolean ignoreOwnership)
	throws Throwable {
		log.debug("Próba akceptacji zadania o parametrach:");
		log.debug("activityId: "+activityId);
		log.debug("processId: "+processId);
		log.debug("userName: "+userName);
		log.debug("acceptActionButtonName: "+acceptButtonActionName);
		ActivityService as = ServiceFactory.getActivityService();
		AcceptationDefinition def = new 
		AcceptationDefinition(processId, activityId, userName, 
				acceptButtonActionName, contextMap);
		as.acceptActivity(def);
	}

	/**
	 * Akceptuje zadanie o podanym ID.
	 * Jeśli zadanie jest otwarte, zostanie zaakceptowane na pierwszym użytkowniku przypisanym do zadania.
	 * W przeciwnym razie:
	 * 1) jeśli do zadania przypisany jest jeden użytkownik i podano hasło, zadanie jest otwierane
	 * i akceptowane na tym użytkowniku,
	 * 2) jeśli podany userName jest przypisany do zadania i podano hasło, zadanie jest otwierane
	 * i akceptowane na tym użytkowniku,
	 * 3) jeśli nie podano userName, zadanie zostanie przydzielone domyślnemu administratorowi
	 * z konfiguracji Shark i na nim zaakceptowane.
	 * W pozostałych przypadkach zadanie jest pomijane. Błędy są jedynie zapisywane do loga.
	 * @param userName
	 * Nazwa użytkownika, który wykona akcje (zaakceptuje zadanie).
	 * @param password
	 * Hasło użytkownika, na którym zadanie ma zostać otwarte.
	 */
	public void acceptActivity(String activityId, String processId, 
			String acceptButtonActionName, 
			String userName, String password,
			Map<String, Object> contextMap)
	throws Throwable {
		log.debug("activityId: "+activityId);
		log.debug("processId: "+processId);
		log.debug("userName: "+userName);
		log.debug("acceptActionButtonName: "+acceptButtonActionName);
		try{
			// An open activity skips the password and userName checks: it is accepted on the first
			// assignee even if a different userName was passed.
			ActivityService as = ServiceFactory.getActivityService();
			Activity act = as.getActivity(processId, activityId);
			if(act == null){
				throw new IllegalArgumentException("Zadanie o podanym activityId nie istnieje");
			}
			List<String> users = as.getAssignments(processId, activityId);
			if(users.isEmpty()){
				throw new Exception("Do zadania nie jest przypisany żaden użytkownik");
			}
			//jeśli zadanie otwarte
			if(act.isOpen()){
				log.debug("zadanie jest uruchomione");
				//akceptowane jest na pierwszym uzytkowniku przypisanym do zadania
				userName = users.get(0);
				log.debug("Akceptuje zadanie na użytkowniku: "+userName);
				acceptActivity(activityId, processId, userName, acceptButtonActionName, 
						contextMap, true);
				return;
			}	
			log.debug("zadanie nie jest uruchomione");
			// A single assignee with no password does not stop here; control falls through to the
			// userName checks below.
			if(users.size() == 1){
				String user = users.get(0);
				log.debug("do zadania jest przypisany 1 uzytkownik");
				if(StringUtils.isNotBlank(password)){
					log.debug("podano hasło");
					log.debug("otwieram zadanie na uzytkowniku: "+user);
					as.openActivity(user, password, processId, activityId);
					log.debug("Akceptuje zadanie na użytkowniku: "+user);
					acceptActivity(activityId, processId, user, acceptButtonActionName, 
							contextMap, true);
					return;
				}else{
					log.debug("nie podano hasła");
				}
			}//jesli do zadnaia jest przypsiany wiecej niz 1 uzytkownik
			log.debug("zadanie jest przypisane do wielu uzytkownikow: "+users.size());
			// This branch also runs when there is one assignee, so a userName matching that
			// assignee still needs a password.
			if(users.contains(userName) && (StringUtils.isNotBlank(password))){
				log.debug("podany uzytkownik jest przypisany i podano hasło");
				log.debug("otwieram zadanie na uzytkowniku: "+userName);
				as.openActivity(userName, password, processId, activityId);
				log.debug("Akceptuje zadanie na użytkowniku: "+userName);
				acceptActivity(activityId, processId, userName, acceptButtonActionName, 
						contextMap, true);
				return;
			}else{
				//jeśli login nie jest podany, przypisz zadanie do administratora
				if((StringUtils.isBlank(userName))){
					log.debug("nie podano loginu");
					// Quote characters are stripped from both values before they are used to
					// reassign and open the activity.
					userName = Shark.getInstance().getProperties()
					.getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
					password =  Shark.getInstance().getProperties()
					.getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
					log.debug("Rozpoczynam akcpetajce na uzytkwoniku: "+userName);
					log.debug("przepisuje zadanie na: "+userName);
					// The activity is reassigned to the administrator before it is opened, so the
					// open and accept run on the new assignee.
					am.changeUser(processId, activityId, userName);
					log.debug("otwieram zadanie na uzytkowniku: "+userName);
					as.openActivity(userName, password, processId, activityId);
					log.debug("Akceptuje zadanie na użytkowniku: "+userName);
					acceptActivity(activityId, processId, userName, acceptButtonActionName, 
							contextMap, true);
					return;
				}else{
					log.debug("nie podano hasła lub podany uzytkownik nie jest przypsiany do zadania");
					log.debug("zadnie zostanie zignorowane");
					throw new Exception("Podany uzytkownik nie jest przypsiany do zadania" +
					" i nie podano hasła");
				}
			}
		}
		catch(Exception e){
			log.error(e, e);
		}
	}
	
	
	/**
	 * Akceptuje pierwszą aktywację o podanych parametrach. 
	 * @param processName
	 * @param activityName
	 * @param acceptButtonActionName
	 * @param resourceType
	 * @param resourceName
	 * @param userName
	 * @param password
	 * @param contextMap
	 * @param startDateFrom
	 * @param startDateTo
	 * @param xpdlVersion
	 * @throws Throwable
	 */
	public void acceptActivityByName(String processName, String activityName,  
			String acceptButtonActionName, 
			String resourceType, String resourceName, 
			String userName,String password, 
			Map<String, Object> contextMap,
			Date startDateFrom, Date startDateTo, int xpdlVersion)
	throws Throwable {
		if (Tools.isNullOrEmpty(processName)) {
			throw new IllegalArgumentException("Parametr processName nie może być pusty");
		}
		if (Tools.isNullOrEmpty(activityName)) {
			throw new IllegalArgumentException("Parametr activityName nie może być pusty");
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("activityName", activityName);
		params.put("processName", processName);
		if (!Tools.isNullOrEmpty(resourceType)) {
			params.put("resourceType", resourceType);
		}
		if (!Tools.isNullOrEmpty(resourceName)) {
			params.put("resourceName", resourceName);
		}
		// A negative xpdlVersion leaves the version out of the search criteria.
		if (xpdlVersion >= 0) {
			params.put("version", new Integer(xpdlVersion));
		}
		if (startDateFrom != null) {
			params.put("startDateFrom", startDateFrom);
		}
		if (startDateTo != null) {
			params.put("startDateTo", startDateTo);
		}
		List<Map<String, Object>> activities = af.find(params);
		if (activities.isEmpty()) {
			throw new Exception("Nie znaleziono zadań o podanych kryteriach");
		}	
		// Only the first search result is used, both to resolve the button action and as the
		// activity to accept.
		acceptButtonActionName = checkAcceptButtonAction(acceptButtonActionName, 
				activities.get(0).get("processid").toString(),
				activities.get(0).get("activityid").toString());
		String activityId = (String)activities.get(0).get("activityid");
		String processId = (String)activities.get(0).get("processid");
		log.debug("actId: "+activityId);
		log.debug("procId: "+processId);
		acceptActivity(activityId, processId, acceptButtonActionName, 
				userName, password, contextMap);
	}
	
	
	/**
	 * Accepts every activity matching the definition ids. The button action is resolved once, from
	 * the first match, and reused for all of them.
	 */
	public void acceptActivities(String processDefId,String activityDefId, String acceptButtonActionName,
			  String resourceType, String resourceName, 
			  String userName, String password, Map<String, Object> contextMap,
			  Date startDateFrom, Date startDateTo, int xpdlVersion)
throws Throwable {
		if (Tools.isNullOrEmpty(processDefId)) {
			throw new IllegalArgumentException("Parametr processDefId nie może być pusty");
		}
		if (Tools.isNullOrEmpty(activityDefId)) {
			throw new IllegalArgumentException("Parametr activityDefId nie może być pusty");
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("processDefId", processDefId);
		params.put("activityDefId", activityDefId);
		if (!Tools.isNullOrEmpty(resourceType)) {
			params.put("resourceType", resourceType);
		}
		if (!Tools.isNullOrEmpty(resourceName)) {
			params.put("resourceName", resourceName);
		}
		if (xpdlVersion >= 0) {
			params.put("version", new Integer(xpdlVersion));
		}
		if (startDateFrom != null) {
			params.put("startDateFrom", startDateFrom);
		}
		if (startDateTo != null) {
			params.put("startDateTo", startDateTo);
		}
		List<Map<String, Object>> activities = af.find(params);
		if (activities.isEmpty()) {
			throw new Exception("Nie znaleziono zadań o podanych kryteriach");
		}
		// With acceptWithoutActions set, the given action name is passed through unchanged and no
		// button check is made.
		if(!acceptWithoutActions){
			acceptButtonActionName = checkAcceptButtonAction(acceptButtonActionName, 
				activities.get(0).get("processid").toString(),
				activities.get(0).get("activityid").toString());
		}
		// Each acceptance logs its own errors instead of throwing, so one failing activity does
		// not stop the rest of the loop.
		for (Map<String, Object> act : activities) {
			String activityId = (String) act.get("activityid");
			String processId = (String) act.get("processid");
			acceptActivity(activityId, processId, acceptButtonActionName, 
					userName, password, contextMap);
		}
}

	/**
	 * Ustala nazwę akcji przycisku, którym zadanie zostanie zaakceptowane.
	 * Przy jednym przycisku zwraca jego akcję, przy braku przycisków pusty tekst.
	 * Przy wielu przyciskach nazwa akcji jest wymagana, a do loga zapisywane jest ostrzeżenie.
	 * @param acceptButtonActionName
	 * @param processId
	 * @param activityId
	 */
	private String checkAcceptButtonAction(String acceptButtonActionName, String processId, 
			String activityId) {
		// With one button its action always replaces the given name; with none the result is an
		// empty string.
		List<Map<String, Object>> buttons = am.getButtonsFromActivity(processId, activityId);
		int buttonsCount = buttons.size();
		// Both null and empty count as no name given; a blank but non-empty name passes this
		// check.
		if(buttonsCount > 1 && (acceptButtonActionName == null || acceptButtonActionName.isEmpty())){
			throw new IllegalArgumentException("W zadaniu zdefiniowano więcej niż 1 przycisk. " +
					"Nazwa akcji jest wymagana.");
		}
		if(buttonsCount == 1){
			acceptButtonActionName = (String) buttons.get(0).get("actionName");
		}else if(buttonsCount == 0){
			acceptButtonActionName = "";
		}else{
			log.warn("Nie obsłużona akcja");
		}
		return acceptButtonActionName;
	}

	public boolean isAcceptWithoutActions() {
		return acceptWithoutActions;
	}

	public void setAcceptWithoutActions(boolean acceptWithoutActions) {
		this.acceptWithoutActions = acceptWithoutActions;
	}	

}
