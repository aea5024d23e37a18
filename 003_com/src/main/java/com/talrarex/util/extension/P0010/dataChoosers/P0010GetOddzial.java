/*
 * Looks up the zaklad values linked to one oddzial in pm_cust_swd_zaklad and returns each as a row
 * keyed param1 to param3. A blank oddzial skips the query and gives an empty list, and the
 * reported size is a fixed 5.
 */
package com.talrarex.util.extension.P0010.dataChoosers;

import com.talrarex.util.extension.P0010.CreateQuery;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class P0010GetOddzial implements DataChooser{

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		try
		{
			List<Object[]> result = null;
			
			String sOddzial = mCriteria.get("oddzial");
			String sOsobaZamawiajaca = mCriteria.get("osoba_zamawiajaca");
			// Only whether custKey is non-null matters: if it is, param3 is empty instead of
			// carrying osoba_zamawiajaca.
			String sZlecenie = mCustomKeys.get("custKey");
			///note: na podstawie tego przypisuje parametr Oddzial
			LinkedHashMap<String,Type>hmQueryIds = new LinkedHashMap<String, Type>();
			HashMap<String,String> hmWhereCondition  = new HashMap<String,String>();
			// Only one column is declared, which is why the loop below treats each row as a single
			// value.
			hmQueryIds.put("zaklad", StandardBasicTypes.STRING);
			hmWhereCondition.put("oddzial", sOddzial);
			
			String sQuery = "SELECT zaklad FROM pm_cust_swd_zaklad WHERE oddzial=(:oddzial)";
			
			CreateQuery queryCreator = new CreateQuery();
			
			if(StringUtils.isNotBlank(sOddzial))
			{
				// Start and limit are both 0. The caller's nStartItem, nLimit and sort arguments
				// are not used.
				result = queryCreator.createHibrenateQuery(
						sQuery, 										//sQuery
						0, 											//nFirst rowCount
						0, 												//nLimit 
						hmQueryIds, 									//hmQueryIds
						hmWhereCondition											//hmWhereCondition
				);
				
				
				Object row;
				
				Set<String> setQueryIds = hmQueryIds.keySet(); 
				Iterator<String> setQueryIdsIterator = setQueryIds.iterator();
				String sQueryIdsKeyIterator = null;
				
				Iterator<Object[]> iterator = result.iterator();

				Object column = null;
				Map<String,String> oneResult;
				int i 	= 0;
				
				i = 0;
				while (iterator.hasNext())
				{
					row = iterator.next();
					
					
					oneResult 					= new HashMap<String, String>();
					
					// The id iterator is rebuilt per row so that the single key zaklad is visited
					// once for every result row.
					setQueryIdsIterator 		= setQueryIds.iterator();
					
					i = 0;
					while(setQueryIdsIterator.hasNext())
					{
						// a single-column query yields the value itself as the row
						column = row;
						
						sQueryIdsKeyIterator = setQueryIdsIterator.next();
						
						i++;
						if(sQueryIdsKeyIterator.compareToIgnoreCase("zaklad")==0)
						{
							// The row is cast straight to String. A zaklad value Z1 yields
							// {param1: Z1, param2: "", param3: osoba_zamawiajaca or ""}.
							oneResult.put("param1", (String)column);
							oneResult.put("param2", "");
							if(sZlecenie !=null)
							{
								oneResult.put("param3", "");
							}
							else
							{
								oneResult.put("param3", sOsobaZamawiajaca);
							}
							
							results.add(oneResult);	
						}		
					}						
				}
			}
		}
		catch(NullPointerException nullEx)
		{
			// Any NullPointerException, such as one from a null criteria or custom keys map, makes
			// the method return null instead of a list.
			return null;
		}
		
		return results;
	}
	
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		// Always 5, whatever the criteria or the number of rows getDataChooserResult returns.
		return 5;
	}

}
