/*
 * Builds a data chooser list with one row per user, holding "Login" and "NazwiskoImie", from
 * UsersManagement.getAllUserIdRealNamePairs(true). When the custom key showAllLogins is "true" and
 * there are at least two users, a combined row holding every login joined by ";" is put first.
 * Rows are then kept only if their "NazwiskoImie" contains the query text, ignoring case, and the
 * list is cut to the requested page. getDataChooserResultSize counts rows by calling the same
 * method with no page limit, so the count and the pages use the same filtering.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.log4j.Logger;

public class SelectedUserList implements DataChooser
{
	public static Logger log = Logger.getLogger(SelectedUserList.class);
	
	public List<Map<String, String>> getDataChooserResult(
			int nStartItem, int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		log.trace("************************* SelectedUserList Data Chooser ********************");
		
		// Stays empty if anything in the try block throws, for example a null mCriteria; the error
		// is only logged, queryKey keeps its "" value and an empty page is returned.
		List<Map<String,String>> results = new ArrayList<Map<String, String>>();
		
		String queryKey = "";
		
		try
		{	
			queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		
			// Usunięcie znaków "*" i "%" z klucza wyszukiwania
			if(queryKey != null && queryKey.compareTo("") != 0)
			{
				// Wildcards are removed because the matching below is a plain substring test; for
				// example "*kow%" becomes "kow".
				queryKey = queryKey.replace("*", "").replace("%", "");
			}
		
			String showAllLogins = mCustomKeys.get("showAllLogins");
			
			String allUser = "";
			
			SortedMap<String,String> allUsers = UsersManagement.getAllUserIdRealNamePairs(true);
			// Rows follow the sorted map's key order, and allUser collects the logins in that same
			// order.
			Iterator<String> iterator = allUsers.keySet().iterator();
			
			while(iterator.hasNext())
			{
				String key = iterator.next();
				
				Map<String, String> oneResult = new HashMap<String, String>();
				
				oneResult.put("Login", key);
				oneResult.put("NazwiskoImie", allUsers.get(key));
				
				// Builds the semicolon-joined login list; for example, logins "a" then "b" give
				// "a;b".
				if(allUser.compareTo("") == 0)
				{
					allUser = key;
				}
				else
				{
					allUser = allUser.concat(";").concat(key);
				}
				
				results.add(oneResult);
			}
			
			if(!Tools.isNullOrEmpty(showAllLogins) && showAllLogins.compareToIgnoreCase("true") == 0)
			{
				// With one user, the combined login would equal that user's own login, so the row
				// is added only when there are two or more.
				if(results.size() > 1)
				{
					Map<String, String> oneResult = new HashMap<String, String>();
					
					oneResult.put("Login", allUser);
					oneResult.put("NazwiskoImie", "*");
				
					// dodanie na początku
					results.add(0, oneResult);
				}
			}
			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		// Filtrowanie listy
		List<Map<String,String>> filteredResults = new ArrayList<Map<String, String>>();
		
		// The combined row's name "*" can never contain the query, because "*" was removed from
		// it, so any non-empty query drops that row.
		if(queryKey != null && queryKey.compareTo("") != 0)
		{
			log.info("wyeliminowanie loginów nie pasujących do klucza ('" + queryKey + "')");
			for(int i = 0; i < results.size(); i++)
			{
				String imieNazwisko = results.get(i).get("NazwiskoImie").toLowerCase();	
				queryKey = queryKey.toLowerCase();
				
				if(imieNazwisko.indexOf(queryKey) > -1)
				{
					filteredResults.add(results.get(i));
				}
			}
		}
		else
		{
			log.info("Nie ograniczam listy, klucz jest pusty");
			filteredResults = results;
		}
		
		
		// Obcięcie listy w zależności
		// od paginacji zadanej w zapytaniu
		int nEndItem = nStartItem + nLimit;
		// Example: start 10, limit 20 and 25 matches give end 25 and rows 10 to 24. Start 30 with
		// 25 matches resets start to 0, so rows 0 to 24 are returned.
		if (nEndItem > filteredResults.size()) nEndItem = filteredResults.size();
		if (nStartItem > nEndItem) nStartItem = 0;
		
		// subList returns a view backed by filteredResults, not a copy.
		return filteredResults.subList(nStartItem, nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		log.trace("************************* getDataChooserResultSize ********************");		
		// A start of 0 keeps start plus Integer.MAX_VALUE from overflowing, so the whole filtered
		// list is built and counted.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
