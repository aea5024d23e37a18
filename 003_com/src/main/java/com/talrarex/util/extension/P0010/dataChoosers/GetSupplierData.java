/*
 * Supplies supplier rows to a data chooser. It renames the caller's criteria keys and sort
 * property from database column names to form field names, queries
 * externalDbMethods.getInfoAboutSupplier, and turns each returned row into a map of trimmed
 * strings. The criteria map is changed in place.
 */
package com.talrarex.util.extension.P0010.dataChoosers;

import com.talrarex.util.extension.P0010.hibernate.externalDbMethods;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GetSupplierData implements DataChooser {

	public static Logger log = Logger.getLogger(GetSupplierData.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) 
	{
		log.debug("GetSupplierData");
		List<Map<String, Object>> hmQueryResult   = null; 
		List<Map<String, String>> hmResult        = new ArrayList<Map<String, String>>();
		// Links each form field name to its database column, both for renaming the criteria and
		// for keying the result rows.
		HashMap<String,String>    hmDbIndices     = new HashMap<String,String>();
		
		hmDbIndices.put("kluczDostawcy", "kod_dostawcy_zlecenia");
		hmDbIndices.put("nazwaDostawcy", "nazwa_dostawcy_zlecenia");
		hmDbIndices.put("numerNIP", "nip_dostawcy_zlecenia");
		hmDbIndices.put("poleAdresowe1", "pole_adresowe_dostawcy_zlecenia_1");
		hmDbIndices.put("poleAdresowe2", "pole_adresowe_dostawcy_zlecenia_2");
		
		Set<String> setDbIndices = hmDbIndices.keySet(); 
		Iterator<String> setDbIndicesIterator = setDbIndices.iterator();
		
		String sDbIndex = null; 
		
		while(setDbIndicesIterator.hasNext())
		{
			sDbIndex = setDbIndicesIterator.next();
			
			// A criterion under a column name moves to the form name only if its value is not
			// blank, and the column key is removed either way, so {nip_dostawcy_zlecenia: "123"}
			// becomes {numerNIP: "123"} while a blank value is simply dropped.
			if(mCriteria.containsKey(hmDbIndices.get(sDbIndex)))
			{
				String sValue = mCriteria.get(hmDbIndices.get(sDbIndex));
				
				if(StringUtils.isNotBlank(sValue))
				{
						mCriteria.put(sDbIndex,mCriteria.get(hmDbIndices.get(sDbIndex)));						
				}
				mCriteria.remove(hmDbIndices.get(sDbIndex));
			}
			//jeżeli właściwość sortująca miała nazwe klucza w bazie zostaje zmieniona na nazwę pola z formatki, 
			// ponieważ select wykonuje sie na bazie wyników a niie na poczatkowych danych
			if(hmDbIndices.get(sDbIndex).equalsIgnoreCase(sOrderProperty))
			{
				// The match ignores case, so NAZWA_DOSTAWCY_ZLECENIA becomes nazwaDostawcy, and a
				// null sort property never matches.
				sOrderProperty = sDbIndex;
			}
		}
		try
		{
			// With at most one criterion left on the first page, start and limit are both set to
			// 0, the same values getDataChooserResultSize passes.
			if(mCriteria.size() <= 1 )
			{
				if(nStartItem == 0 )
				{
					nLimit = 0;
					nStartItem = 0;
				}
			}
			
			hmQueryResult 	= externalDbMethods.getInfoAboutSupplier(
					mCriteria, 
					nLimit, 
					nStartItem, 
					sOrderProperty, 
					sOrder);
			
			Iterator it;
			int iCnt	= 0;
			// podmiana wyników z bazy na nazwy pól comboboxów w formatce
			for(Map<String, Object> map : hmQueryResult)
			{
				it = map.entrySet().iterator();
				HashMap<String, String> hmRow = new HashMap<String, String>();
				
				while(it.hasNext())
				{
					Map.Entry entry = (Map.Entry)it.next();
		
					String key = (String)entry.getKey();					
					// A value that is neither a String nor null throws ClassCastException, which
					// the catch below wraps.
					String value = (String)entry.getValue();
					if(value != null)
					{
						value = value.trim();
					}					
					// The output key is whatever hmDbIndices maps the result column name to.
					hmRow.put(hmDbIndices.get(key),value);
				}
	
				iCnt++;
				hmResult.add(hmRow);
				
				// The check comes after the add, so at most 21 rows are returned: the 21st row
				// raises iCnt to 21 and ends the loop.
				if(iCnt > 20)
				{
					break;
				}
			}
			
		}
		catch(Exception e)
		{
			log.error("Error in getDataChooserResult:" + e.getMessage(),e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		log.debug("GetSupplierData finished OK");
		return hmResult;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		
		List<Map<String, Object>> hmResult   = null; 

		try
		{
			// Criteria are passed without the renaming done in getDataChooserResult, and any
			// exception is printed and yields a count of 0.
			hmResult = externalDbMethods.getInfoAboutSupplier(mCriteria, 0,0,null,null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		if(hmResult != null)
		{
			return hmResult.size();
		}
		else
		{
			return 0;
		}
	}

}
