/*
 * Works like the supplier chooser for order-side columns (those ending in _zamowienia). It
 * rewrites the caller's criteria map in place from column names to form names, runs
 * getInfoAboutSupplier, and converts each row to trimmed string values under form keys.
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

public class GetSupplierZamowieniaData implements DataChooser {

	public static Logger log = Logger.getLogger(GetSupplierZamowieniaData.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) 
	{
		log.trace("GetSupplierZamowieniaData");
		List<Map<String, Object>> hmQueryResult   = null; 
		List<Map<String, String>> hmResult        = new ArrayList<Map<String, String>>();
		// Pairs form field names with their database columns. The pairing drives the criteria
		// rewrite, the sort rename and the result keys.
		HashMap<String,String>    hmDbIndices     = new HashMap<String,String>();		
		
		hmDbIndices.put("kluczDostawcy", "kod_dostawcy_zamowienia");
		hmDbIndices.put("nazwaDostawcy", "nazwa_dostawcy_zamowienia");
		hmDbIndices.put("numerNIP", "nip_dostawcy_zamowienia");
		hmDbIndices.put("poleAdresowe1", "pole_adresowe_dostawcy_zamowienia_1");
		hmDbIndices.put("poleAdresowe2", "pole_adresowe_dostawcy_zamowienia_2");
		
		Set<String> setDbIndices = hmDbIndices.keySet(); 
		Iterator<String> setDbIndicesIterator = setDbIndices.iterator();
		String sDbIndex = null;

		while(setDbIndicesIterator.hasNext())
		{
			sDbIndex = setDbIndicesIterator.next();
			
			// Non-blank values are copied under the form name before the column key is removed, so
			// {kod_dostawcy_zamowienia: " "} leaves no entry at all.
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
				// Compared case-insensitively, so KOD_DOSTAWCY_ZAMOWIENIA turns into
				// kluczDostawcy. A null sort property stays null.
				sOrderProperty = sDbIndex;
			}
		}
		try
		{
			// A first-page request with zero or one criterion sends start 0 and limit 0 to the
			// query.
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
			for(Map<String, Object> map : hmQueryResult)
			{
				it = map.entrySet().iterator();
				HashMap<String, String> hmRow = new HashMap<String, String>();
				while(it.hasNext())
				{
					Map.Entry entry = (Map.Entry)it.next();
		
					String key = (String)entry.getKey();					
					// The cast needs String or null values. Any other type fails here, and the
					// failure is wrapped in the catch below.
					String value = (String)entry.getValue();
					if(value != null)
					{
						value = value.trim();
					}					
					// Null values are stored as null. Non-null ones lose their surrounding
					// whitespace.
					hmRow.put(hmDbIndices.get(key),value);					
				}
	
				iCnt++;
				hmResult.add(hmRow);
				
				// Rows are appended before this test, so the list is capped at 21 entries.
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
			// Logged, printed and rethrown as a RuntimeException, so no partial list reaches the
			// caller.
			throw new RuntimeException(e);
		}
		log.trace("GetSupplierZamowieniaData finished OK");
		return hmResult;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		
		List<Map<String, Object>> hmResult   = null; 

		try
		{
			// The criteria go through with their original keys. On failure the exception is
			// printed and the count is 0.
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
