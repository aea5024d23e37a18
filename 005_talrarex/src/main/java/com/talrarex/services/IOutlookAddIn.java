package com.talrarex.services;

import com.talrarex.util.ActivityAssignment;
import com.talrarex.util.ProcesType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IOutlookAddIn {

	/**
	 * Metoda usuwa token sesji lub usuwa wszystkie tokeny dla użytkownika (nie
	 * używamy pojedynczych tokenów..)
	 * 
	 * @param token
	 */
	public void removeToken(String token);

	/*
	 * Zwraca mapy: A: id aktywności, B: procesId, C: nazwa procesu, D: nazwa
	 * aktywności, E: data przejścia do aktywności, F: data wydarzenia
	 */
	public java.util.List<java.util.Map<String, String>> getExecutedActivities(
			String userId, int start, int limit, String token);

	/**
	 * Zwraca historię procesu dla danego procesu o wskazanym procInst
	 */
	public String[][] getProcessHistory(String userId, String procInst);

	/**
	 * Zwraca listę aktywności z koszyka, 3 argument to poprostu token
	 */
	public ArrayList<ActivityAssignment> getWorkList(String userId,
			int limit, String token);

	/**
	 * Zwraca listę przycisków dla przekazanej aktywności
	 */
	public java.util.List<java.util.Map<String, Object>> getButtonsFromActivity(
			String login, String activityId, String token);

	/**
	 * Metoda do uruchamiania aktywności.
	 */
	public boolean acceptActivity(String login, String activityId,
			String button, String comment, java.util.Map<String, Object> fields,
			String token);
	
	public String getActivityState(String login, String activityId,
			String token) throws Exception;

	/**
	 * Zwraca listę procesów, które użytkownik może wystartować
	 */
	public ArrayList<ProcesType> getProcessesToStart(
			String login, String token);

	/**
	 * Metoda do tworzenia procesu. Id procDefId może być uzyskane
	 * poprzez metodę getProcessesToStart
	 */
	public boolean createProcess(String login, String procDefId,
			String processName, String description, String tokenId);

	
	/**
	 * Zwraca procInstId uruchomionego procesu do którego należy
	 * przekazana aktywność
	 * 
	 * @param userId
	 * @param activityId
	 */
	public String getProcessIdByActivityId(String userId, String activityId);

	
	/**
	 * Zwraca podstawowe informacje (procInstId, procDefName, procDefKey,
	 * acitvityId, activityName) o aktywności przekazanej w argumencie
	 */
	public String[] getActivityInfo(String userId, String activityId, String token);
	
	
	/**
	 * Autoryzacja 
	 */
	public String auth(String login, String password, String form);
	
	  public Map<String, Object> getActivityContextMap(String login, String activityId,String token);

	  public List<Map<String, String>> getDcResult(String docClassId,
		      int limit, int offset, String dcQueryType, String nodeId,
		      Map<String, String> id_criteria_map, Map<String, String> dcValueMap, String tokenId);

	  /**
	   * Metoda do pobierania pól aktywności o wskazanym id
	   */
	  public List<OutlookAddInImpl.Field> getActivityFields(String login, String activityId,String token);

	  /**
	   * Zwraca użytkowników o podanym fragmencie nazwy (login, imię, nazwisko)
	   */
	  public List<Map<String, Object>> getUsersWithRoles(String filter, int limit, List<String> rolesList, String token);


	  /**
	   * Zwraca użytkowników o podanym fragmencie nazwy (login, imię, nazwisko)
	   */
	  public List<Map<String, Object>> getUsers(String filter, int limit, String token);
	  
	  public List<Map<String, String>> getActivityDocs(String login, String actId,String token, String filter);


	  public Long addFileToProccess(String userId, String processId, String activityId, String documentName, String description, boolean isActive,
	      String documentClass, byte[] fileByte, String fileName, boolean comprimCurrentVer, boolean pagesInclContent, String token);
	  
	  /**
	   * token - podajemy token sesji 
	   */
	  public List<Map<String, String>> getAllDocClasses(String token);
	  
	  /**
	   * token - podajemy token sesji
	   */
	  public List<Map<String, String>> getDocClassIndecies(String classId, String token);
	  
	  /**
	   * Zwraca wszystkie dostępne domeny
	   */
	  public List<Map<String, String>> getDomains();

	  public String openActivity(String login, String activityPId, String containerId, String token, String domainId, String arguments);

	  public String runServlet(String servlet, Map<String,String> params, String tokenId);
	  
}
