/*
 * Supplies rows for a data chooser that lists purchase categories for one zaklad taken from the
 * criteria map. Each pm_cust_swd_kategoriezaklad row becomes a map with param1 holding the
 * category. param2 holds the userid that DBInterface resolves from the purchaser's position
 * symbol.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class GetKategoria implements DataChooser {
	public static Logger log = Logger.getLogger(GetKategoria.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("getDataChooserResult");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		try
		{
			String sZaklad = mCriteria.get("zaklad");
			log.trace("sZaklad:" + sZaklad);
			
			LinkedHashMap<String, Type> hmQueryIds;
			hmQueryIds = new LinkedHashMap<String, Type>();
			HashMap<String, String>	hmWhereCondition = new HashMap<String, String>();
			
			hmQueryIds.put("zaklad", StandardBasicTypes.STRING);
			hmQueryIds.put("kategoria", StandardBasicTypes.STRING);
			hmQueryIds.put("zakupujacy", StandardBasicTypes.STRING); 
			
			
			hmWhereCondition.put("zaklad", sZaklad);
			
			String sQuery = "SELECT zaklad, kategoria, zakupujacy FROM pm_cust_swd_kategoriezaklad WHERE zaklad=(:zaklad)";
			log.trace("sQuery:" + sQuery);
			
			CreateQuery queryCreator = new CreateQuery();
			
			// A blank or missing zaklad skips the query and returns an empty list rather than all
			// categories.
			if(StringUtils.isNotBlank(sZaklad)) 
			{
				List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);			
		
				Set<String> setQueryIds = hmQueryIds.keySet();
			
				for(Object[] row : result) 
				{
					Map<String, String> oneResult = new HashMap<String, String>();
					 int i=0;
					 // Values are matched to keys by position, so the hmQueryIds insertion order
					 // must equal the SELECT column order. i is incremented before the checks, so
					 // the skipped zaklad column still moves it forward.
					 for(String sQueryIdsKeyIterator : setQueryIds) {
						 Object column = row[i];
						 i++;
						 if(sQueryIdsKeyIterator.compareToIgnoreCase("zaklad") == 0)
						 {
							 // zaklad is not returned
						 }
						 else if(sQueryIdsKeyIterator.compareToIgnoreCase("kategoria") == 0)
						 {
							 oneResult.put("param1", (String)column);
						 }
						 else if(sQueryIdsKeyIterator.compareToIgnoreCase("zakupujacy") == 0)
						 {
							 // A null purchaser leaves param2 out of the map instead of storing
							 // null; otherwise one extra query runs for each row.
							 if(column != null)
							 {
								 DBInterface dbi = new DBInterface();
								 
								 String sUserId = dbi.getUserNameByPositionSymbol((String)column);
								 
								 oneResult.put("param2", sUserId);
							 }
						 }
					 }
					 results.add(oneResult);
				}
			}		
		}
		catch(NullPointerException nullEx) 
		{
			// Any exception, including a null criteria map, makes the method return null instead
			// of a partial list, so callers must handle null.
			log.error("Error in getDataChooserResult:" + nullEx.getMessage(), nullEx);
			return null;
	    }	
	    catch(Exception Ex) 
	    {
	    	log.error("Error in getDataChooserResult:" + Ex.getMessage(), Ex);
	    	return null;
	    }
		log.trace("getDataChooserResult finished ok");
		return results;		
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		return 5;
	}
}
