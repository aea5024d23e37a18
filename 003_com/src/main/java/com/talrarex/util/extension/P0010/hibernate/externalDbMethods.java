/*
 * Queries the supplier view v_mxSupplierInfo and returns rows keyed by its eight columns. The
 * criteria map names columns and their values. "oddzial" fills the fixed WHERE condition, and
 * every other non-blank entry adds an equality or LIKE condition. An optional column sets the
 * order, and paging is applied in memory to the full result.
 */
package com.talrarex.util.extension.P0010.hibernate;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

/**
 * Klasa dostarczajaca metody operujace na zewnetrznej bazie danych
 *
 */
public class externalDbMethods {



	public static Logger log = Logger.getLogger(externalDbMethods.class);
	/**
	 * Metoda zwraca informacje o dostawcach z widoku v_mxSupplierInfo
	 * spelniajacych podane kryteria
	 * @throws Exception
	 */
	public static List<Map<String, Object>> getInfoAboutSupplier(Map<String,String> hmCriteria, 
																 int iLimit, int iOfset, 
																 String sOrderProperty, String sOrder)
	throws Exception
	{
		log.trace("getInfoAboutSupplier");

		try 
		{
			SQLBuilder builder = new SQLBuilder();
			// These scalars must match the selected columns one to one; they are also the keys of
			// each returned row.
			builder.addScalar("kluczDostawcy", StandardBasicTypes.STRING);
			builder.addScalar("nazwaDostawcy", StandardBasicTypes.STRING);
			builder.addScalar("krajDostawcy", StandardBasicTypes.STRING);
			builder.addScalar("numerNIP", StandardBasicTypes.STRING);
			builder.addScalar("poleAdresowe1", StandardBasicTypes.STRING);
			builder.addScalar("poleAdresowe2", StandardBasicTypes.STRING);
			builder.addScalar("poleAdresowe3", StandardBasicTypes.STRING);
			builder.addScalar("poleAdresowe4", StandardBasicTypes.STRING);
			// The :oddzial parameter is bound in the loop only if the map contains an "oddzial"
			// key.
			String sQuery = "SELECT kluczDostawcy, nazwaDostawcy, " +
					"krajDostawcy, numerNIP, poleAdresowe1, poleAdresowe2, " +
					"poleAdresowe3, poleAdresowe4 FROM v_mxSupplierInfo " +
					"WHERE oddzial=(:oddzial)";
			

			Set<String> setCriteria = hmCriteria.keySet();
			StringBuilder sbQuery = new StringBuilder(sQuery);			

			for(String sCriterium: setCriteria)
			{
				// a blank criterion (such as the row index the chooser servlet always sends) does not filter
				if(sCriterium.compareTo("oddzial")!=0 && org.apache.commons.lang.StringUtils.isBlank(hmCriteria.get(sCriterium)))
					continue;
				if(sCriterium.compareTo("oddzial")!=0)
				{
					// Criterion names go into the SQL text, so only word characters are allowed;
					// any other name throws, and the catch below wraps that error.
					if(!sCriterium.matches("\\w+"))
					{
						throw new IllegalArgumentException("Invalid criterion name: "+sCriterium);
					}
					String sValue = hmCriteria.get(sCriterium);
					sbQuery.append(" AND ");
					sbQuery.append(sCriterium);
					
					// A value such as "ab*" becomes "ab%" and is matched with LIKE. The rewritten
					// value is also stored back into the caller's map.
					if(sValue.contains("%") || sValue.contains("*"))
					{
						sValue = sValue.replace('*', '%');
						hmCriteria.put(sCriterium, sValue);
						sbQuery.append(" LIKE ");
					}else{
						sbQuery.append("=");
					}
					sbQuery.append("(:");
					sbQuery.append(sCriterium);
					sbQuery.append(")"+" ");	
				}
				// "oddzial" is bound as given, even when it is blank.
				builder.setParameter(sCriterium, hmCriteria.get(sCriterium));
			}
			sQuery = sbQuery.toString(); 
			// The collation clause follows whatever condition was written last, which is the
			// oddzial condition when no other filters apply.
			sQuery += " COLLATE SQL_Latin1_General_CP1_CI_AS "; 
			if(sOrderProperty!=null && sOrderProperty.trim().compareToIgnoreCase("")!=0)
			{
				// nazwa kolumny i kierunek sortowania trafiaja wprost do zapytania
				String sDirection = (sOrder != null && sOrder.trim().matches("(?i)asc|desc")) ? sOrder.trim() : "";
				// A column name with any non-word character is dropped, so no ORDER BY is added; a
				// direction other than asc or desc is left empty.
				if(sOrderProperty.trim().matches("\\w+"))
				{
					sQuery +=  " ORDER BY LTRIM("+sOrderProperty.trim()+") "+sDirection+" ";
				}
			}
			
			log.info("sQuery:"+sQuery);
			SQLFinder finder = FinderFactory.getSQLFinder();
			builder.setQuery(sQuery);
			List<Map<String, Object>> hmResult =  finder.find(builder);
			if(iLimit > 0)
			{
				// For 25 rows, offset 20 and limit 10, this gives rows 20 to 24. An offset of 30
				// is clamped to 25, which gives an empty list. A limit of 0 or less returns all
				// rows.
				hmResult = hmResult.subList(Math.min(iOfset, hmResult.size()), Math.min(iOfset + iLimit, hmResult.size()));
			}
			log.trace("getInfoAboutSupplier OK");
			return hmResult;		
		} 
		catch(NullPointerException nullEx)
		{
			// For example, a null criteria map fails at keySet and is rethrown here as a plain
			// Exception.
			log.error("Error in getInfoAboutSupplier:"+nullEx.getMessage(), nullEx);
			throw new Exception("NullPointerException:"+nullEx.getMessage(), nullEx);
		}
		catch (Exception e) 
		{
			log.error("Error in getInfoAboutSupplier:"+e.getMessage(), e);
			// Every other failure, including an invalid criterion name, is logged and rethrown
			// with its cause attached.
			throw new Exception("Exception:"+e.getMessage(), e);
		} 
	}
}
