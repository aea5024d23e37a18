/*
 * Reads rows from database tables for workflow tool code, building the SQL text from table and
 * column names that the caller supplies. getByValue and getValueFromUniversalTable run their
 * queries through the platform SQLFinder with named parameters. getDataFromMovexTabale opens its
 * own JDBC-ODBC connection from a map of connection settings and fills the @library@, @division@
 * and @company@ placeholders. It then lets bindWhereConditions turn the remaining @key@
 * placeholders into positional parameters. The calls share no state apart from the logger.
 */
package com.talrarex.util.extension.Integrations;

import com.talrarex.util.Tools;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.type.StandardBasicTypes;

public class UniversalTableManager
{
	public static Logger log = Logger.getLogger(UniversalTableManager.class);

	/**
	 * 
	 * @param wp						proces w ktorym wykonywane jest narzedzie
	 * @param columns					nazwy kolumn ktore chcemy zwrocic
	 * @return							lista mapa z kolumnami i wartosciami
	 * @throws Exception
	 */
	public static List<Map<String, Object>> getByValue(WorkflowProcess wp, String[] columns, String tableName, String columnName, Object value) throws Exception
	{
		try
		{
    		SQLFinder finder = FinderFactory.getSQLFinder();
    		StringBuilder sbQuery = new StringBuilder("SELECT ");
    		// A column is selected only if the process also has a data field of that name, and the
    		// column idToRemoveOrUpdate is selected as id instead.
    		for(int i = 0; i < columns.length; i++)
    		{
    			if( wp.getDataField( columns[i] ) != null )
    			{//pole istnieje w procesie
    				if( columns[i].equals("idToRemoveOrUpdate") )
					{//pole z id
    					sbQuery.append("id, ");
					}
    				else
    				{
    					sbQuery.append(columns[i] + ", ");
    				}
    			}
    		}
    		//usun ostatni ","
    		sbQuery.lastIndexOf(",");
    		// The trailing comma becomes a space, so the columns a and b give "SELECT a, b  FROM
    		// ...".
    		sbQuery.replace(sbQuery.lastIndexOf(","), sbQuery.lastIndexOf(",")+1, " ");
    		sbQuery.append("FROM ");
    		sbQuery.append(tableName);
    		sbQuery.append(" WHERE ");
    		sbQuery.append(columnName);
    		sbQuery.append(" LIKE :value");
    		String sQuery = sbQuery.toString();
    		
    		//przygotuj zapytanie
    		SQLBuilder builder = new SQLBuilder();
    		builder.setQuery(sQuery);
    		// The value is wrapped in % on both sides, so the WHERE clause is a substring match:
    		// value 12 gives LIKE '%12%'.
    		builder.setParameter("value", "%"+value.toString()+"%");
    		
    		//wykonaj zapytanie
    		List<Map<String, Object>> data = finder.find( builder );
    		return data;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	    
    //metoda służy do pobierania wartości konretnej kolumny z tabeli uniwersalnej 
    @SuppressWarnings("unchecked")
    public static Object getValueFromUniversalTable(String sTableName, 
    		String sSearchColumnName, 
    		HashMap<String,String> hmWhereCondition) throws Exception
    {
		Object oResult = null;

		SQLBuilder builder = new SQLBuilder();
		
		String sQuery = "select "+sSearchColumnName+" from "+sTableName;
		// The searched column is declared to the builder with the Hibernate STRING type.
		builder.addScalar(sSearchColumnName, StandardBasicTypes.STRING);
		boolean bFirstCriteria = true;

		//Dodaj kryteria wyszukiwania
        Set<String> setCriteria = hmWhereCondition.keySet();
        //poczatek stringbuildera
        StringBuilder sbQuery = new StringBuilder(sQuery);
        
        // The first non-blank condition adds WHERE and each later one adds AND. Blank values are
        // skipped. Values are upper-cased first, so they are compared as upper-case text.
        for(String sCriterium: setCriteria)
        {
        	String sValue = hmWhereCondition.get(sCriterium);
        	sValue = sValue.toUpperCase();
        	
        	if( StringUtils.isNotBlank(sValue) )
        	{		  	
        		if( bFirstCriteria )
			  	{//wstaw WHERE do zapytania i wstaw flagę dla nastepnego patrzenia
			  		bFirstCriteria = false;
			  		sbQuery.append(" WHERE ");
			  	}
			  	else
			  	{//są już kryteria
			  		sbQuery.append(" AND ");
			  	}
			  	//warunek
			  	sbQuery.append(sCriterium);
			  	// A value holding % or * becomes a LIKE pattern with * turned into %. For example,
			  	// "ab*" becomes "AB%" with the clause "name LIKE (:name) ", while "ab" gives
			  	// "name=(:name) ".
			  	if( sValue.contains("%") || sValue.contains("*"))
			  	{
			  		sValue = sValue.replace('*', '%');
			  		sbQuery.append(" LIKE ");
			  	}
			  	else
			  	{
			  		sbQuery.append("=");
				}
			  	
	        	// The caller's map is overwritten with the upper-cased and converted value, so the
	        	// caller sees the changed values after the call.
	        	hmWhereCondition.put(sCriterium, sValue);
	        	// The key is used both as the column expression and as the parameter name, so it
	        	// must be valid in both places.
	        	builder.setParameter(sCriterium, sValue);
	        	
	        	sbQuery.append("(:");
	        	sbQuery.append(sCriterium);
	        	sbQuery.append(") ");
        	}
        }
        //zrob stringa z tego
        sQuery = sbQuery.toString();
        log.debug("Query:"+sQuery);
    	
        SQLFinder finder = FinderFactory.getSQLFinder();
        builder.setQuery(sQuery);
    	List<Map<String, Object>> data = finder.find( builder );
        log.debug("Query completed:"+sQuery);
    	try
    	{
    		//skoro powyzsze wykonalo sie poprawnie to znaczy, ze wszystko jest ok, wiec
    		//pobierz wartosci
	        Iterator iterator = data.iterator();
			// Only the first row is read. The result is null when no row matched, and any further
			// rows are ignored.
			if( iterator.hasNext() == true )
			{
				Map<String, Object> row = (Map<String, Object>) iterator.next();
				oResult = row.get(sSearchColumnName);
			}
    	}
		catch(Exception e)
		{
			throw e;
		}
		return oResult;
    }

    /**
     * sQuery is a template with @...@ placeholders. vSearchColumnNames lists the columns to read
     * by name from each row. Each row becomes a map from those names to values.
     */
    public static List<Map<String, Object>> getDataFromMovexTabale(HashMap<String, String> movexConnectionData, 
			String sQuery,
			Vector<String> vSearchColumnNames,
			HashMap<String,String> hmWhereCondition) throws Exception
    {
		List<Map<String,Object>> hmResult = new ArrayList<Map<String,Object>>();
		
		String sLibrary = movexConnectionData.get("library");
		String sDivision = movexConnectionData.get("division");
		String sCompany = movexConnectionData.get("company");
		
		String sDNSName = movexConnectionData.get("dnsname");
			
		String sDBUserName = movexConnectionData.get("dbusername");
		String sDBPassword = movexConnectionData.get("dbpassword");
		final String DATABASE_URL = "jdbc:odbc:"+sDNSName;
		
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		// library is replaced literally, while division and company go through replaceAll, so any
		// $ or \ in their values is treated as replacement syntax.
		sQuery = sQuery.replace("@library@", sLibrary);
		sQuery = sQuery.replaceAll("@division@", sDivision);
		sQuery = sQuery.replaceAll("@company@", sCompany);
		
		List<String> lQueryParams = new ArrayList<String>();
		// lQueryParams receives one value for each placeholder occurrence, in text order, which
		// matches the positions of the ? marks that replace them.
		sQuery = bindWhereConditions(sQuery, hmWhereCondition, lQueryParams);
		
		try
		{
			final String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
			// The JDBC-ODBC bridge driver class is loaded so that DriverManager can open the
			// jdbc:odbc URL built from "dnsname".
			Class.forName(DRIVER_NAME);
			
			con = DriverManager.getConnection(DATABASE_URL,sDBUserName,sDBPassword);
			log.info("Connected to Movex database");
			
			if(!con.isClosed())
			{
				st = con.prepareStatement(sQuery);
				for (int iParam = 0; iParam < lQueryParams.size(); iParam++)
				{
					// JDBC parameter indexes start at 1, so list entry 0 binds the first ?.
					st.setString(iParam + 1, lQueryParams.get(iParam));
				}
				
				log.info("Querry - get data from Movex: "+sQuery);			    	
				rs = st.executeQuery();

				ResultSetMetaData resultSetMetaData = rs.getMetaData();
				while(rs.next()==true)
				{
					// iCol advances alongside the names only to log the column metadata; values
					// are read by name and not by position.
					int iCol=1;
					Map<String,Object> mapResultLine = new HashMap<String,Object>();
					for(String sColumnName:vSearchColumnNames)
					{
						String sColName = resultSetMetaData.getColumnName(iCol);
						String sColType = resultSetMetaData.getColumnTypeName(iCol++);
						log.info("sColName: "+sColName+",sColType: "+sColType);
						try
						{
							// If getObject fails for a column, the fallback below reads the
							// column's raw ASCII stream instead.
							Object oValue = rs.getObject(sColumnName);
							mapResultLine.put(sColumnName, oValue);
						}
						catch(Exception e)
						{
							//odczyt surowych bajtow kolumny parami i skladanie znakow lub encji "&#kod"
							try
							{
								String sTempStr="";
								String sTempPrepStr="";
								InputStream asciiStream = rs.getAsciiStream(sColumnName);
								
								String sValue="";
								byte[] bytes = new byte[255];
								int b1,b2,iReaded,iChar;
								ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
								while((iReaded = asciiStream.read(bytes)) != -1)
								{
									bytesOut.write(bytes, 0, iReaded);
								}
								bytes = bytesOut.toByteArray();
								iReaded = bytes.length;
								// Bytes are taken in pairs, and an odd trailing byte is dropped.
								for (int index=0;index+1<iReaded;index+=2)
								{
									sTempPrepStr="&#";
									b1 = bytes[index];
									b2 = bytes[index+1];
									iChar = (b1*256)+b2;
									// The bytes are signed. Take a pair whose high byte is at most
									// zero and whose low byte is not one of the two excluded
									// values: it becomes one char from b1*256+b2, so 0 and 65 give
									// 65, 'A'. Any other pair has its low byte made unsigned and
									// is written as "&#" followed by the number: 1 and -10 give
									// 1*256+246=502, so "&#502".
									if((b1<=0)&&(b2!=-45)&&(b2!=-13))
									{//UNICODE
										sTempPrepStr = new Character((char)iChar).toString();
									}
									else
									{//Other code
										if(b2<0)
										{
											b2 = 256+b2;
											iChar = (b1*256)+b2;
										}
										sTempStr = new Integer(iChar).toString();
										for(int charIndex=0;charIndex<sTempStr.length();charIndex++)
										{
											sTempPrepStr+=(sTempStr.charAt(charIndex));
										}
									}
									sValue+=sTempPrepStr;
								}
								sValue=sValue.trim();
								// The assembled string is trimmed and passed through
								// Tools.decodeUTF8String before it is stored.
								sValue = Tools.decodeUTF8String(sValue);
								
								log.debug("sValue:"+sValue);
								mapResultLine.put(sColumnName, sValue);
							} 
							catch(Exception e1)
							{
								log.error("Error:"+e1.getMessage(),e1);
								// If the fallback also fails, e1 is logged, but the exception
								// thrown wraps the original getObject failure e.
								throw new Exception(e);
							}
						}
					}									
					hmResult.add(mapResultLine);
				}
			    log.info("Query result size:"+hmResult.size());
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
			throw e;
		}
		finally
		{
			// The statement is closed before the connection in every path, including when the
			// query fails.
			if( st != null )
			{
				st.close();
			}
			if( con != null )
			{
				con.close();
			}
		}
		return hmResult;
	}

	private static String bindWhereConditions(String sQuery, HashMap<String,String> hmWhereCondition, List<String> lParams)
	{
		StringBuilder sbKeys = new StringBuilder();
		for (String sKey : hmWhereCondition.keySet())
		{
			if (sbKeys.length() > 0)
			{
				sbKeys.append('|');
			}
			sbKeys.append(Pattern.quote(sKey));
		}
		if (sbKeys.length() == 0)
		{
			// With no keys the query is returned unchanged and lParams is left empty.
			return sQuery;
		}
		Pattern pattern = Pattern.compile("'@(" + sbKeys + ")@'|@(" + sbKeys + ")@");
		Matcher matcher = pattern.matcher(sQuery);
		StringBuffer sbResult = new StringBuffer();
		while (matcher.find())
		{
			String sKey = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			lParams.add(hmWhereCondition.get(sKey));
			matcher.appendReplacement(sbResult, "?");
		}
		matcher.appendTail(sbResult);
		return sbResult.toString();
	}
}
