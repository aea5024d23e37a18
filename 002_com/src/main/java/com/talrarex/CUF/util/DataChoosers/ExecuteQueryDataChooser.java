/*
 * Runs stored SQL queries picked by the semicolon-separated identifiers in customKeys
 * "NameForQuery" and merges all their rows into one list of lower-cased column name to string
 * value maps. For each stored query it opens a connection, either by a reflective call to a
 * configured class for an external database or from InternalDataBase, then binds the "?"
 * placeholders of the main and count query from the comma-separated parameters spec and runs both.
 * Cells are converted by getResult, and the count query's first value is added to the size field.
 * getDataChooserResultSize only returns that field, so it must be called after
 * getDataChooserResult and reflects that call alone. The merged list is then paged in memory,
 * starting at 0 when a startItem parameter was already bound in SQL.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.util.DataChoosers.defs.ExecuteQueryDataChooserDef;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.Tools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.form.datachooser.StandardDataChooser;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

@StandardDataChooser(conf = ExecuteQueryDataChooserDef.class)
public class ExecuteQueryDataChooser implements DataChooser{
	public static Logger log = Logger.getLogger(ExecuteQueryDataChooser.class);
	
	// rozmiar wynikow zapytan
	private int size;
    
	/**
	 * Processes every name and every query of each name in order and appends their rows to
	 * allResults, so the configured order decides the row order. Any failure returns null: a
	 * CUFException logs only its message, other exceptions are logged with the stack trace. The
	 * returned list is a subList view of allResults.
	 */
	@Override
    public List<Map<String,String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order,
            Map<String,String> criteria, Map<String,String> customKeys)
    {
		log.trace("************************* ExecuteQueryDataChooser ********************");
        
        List<Map<String,String>> allResults = new ArrayList<Map<String,String>>();
        ArrayList<HashMap<String, String>> results = null;
        // size is reset on every call so counts from an earlier call are not added to this one.
        size=0;
        // Set once any query binds a startItem parameter, which means the database already skipped
        // rows and the in-memory paging below must start at 0.
        boolean offsetInQuery = false;
        
        try{
        	
        	// Without NameForQuery there is nothing to look up, so the whole call ends with null
        	// via the CUFException handler.
        	String names = customKeys.get("NameForQuery");
        	if(Tools.isNullOrEmpty(names)) {
        		throw new CUFException("Brak pola NameForQuery w definicji Data Choosera na mapie");
        	}
        	
        	//rozbicie names na tabele dlugosci 1, jesli zapytanie jest jedno, lub wiecej dlugosci, jesli jest wiecej zapytan
        	String [] namesTable = names.split(";");
        	
        	
        	for(String name : namesTable) {
	        	log.info("Identyfikator zapytania name: "+name);
	
	            //pobranie zapytan zdefiniowanych dla identyfikatora name
	            List<QueryDataChooser> listOfQueries = QueryDataChooserManager.getQueryDataChooserForName(name);
	            //listOfQueries.size() > 0 gdy jest conajmniej jedno zapytanie
	
	            if (listOfQueries != null && listOfQueries.size() > 0) {
	            	//kazdy wiersz allResult bedzie mial postac hashmapy mapping-wartosc
	            	HashMap<String, String> row = null;
	            	// parametry do pokazywania na listingu 
	            	Iterator<String> mappings;
	            	// Lista wszysktich pobranych mappings (tylko jeden raz -> na podstawie pierwszego wiersza i tak beda takie same w hashmapach)
	            	String [] mappingsTable;
	            	
	            	
	            	//przetworzenie wszystkich znalezionych zapytan
	            	for(int queryIndex =0; queryIndex<listOfQueries.size(); queryIndex++) {
	                    
			            // Declared inside the loop so the finally block closes the resources of
			            // each query before the next one starts.
			            Connection conn = null;
			            ResultSet resultSet = null;
			            ResultSet rsCount = null;
	            		PreparedStatement pstmQuery = null;
			            PreparedStatement pstmCountQuery = null;
			            
			            try{
				            
				            String parameters = listOfQueries.get(queryIndex).getParameters();
				            String query = listOfQueries.get(queryIndex).getQuery();
				            String countQuery = listOfQueries.get(queryIndex).getCountQuery();
				            
				            // Both the query and the count query are needed, and a single space
				            // counts as undefined; such a query is skipped with a warning, and the
				            // finally block still runs with nothing opened.
				            if(Tools.isNullOrEmpty(query) || Tools.isNullOrEmpty(countQuery) || 
				            		query.compareToIgnoreCase(" ")==0 || countQuery.compareToIgnoreCase(" ")==0) {
				            	log.warn("Niepoprawnie zdefiniowane zapytania dla identyfikatora "+name);
				            	continue;
				            }
				            
				            String externaldb = listOfQueries.get(queryIndex).getExternalDB();
				            // Only the value TRUE, in any case, selects the external database;
				            // null or any other value uses the internal one.
				            if(externaldb != null && externaldb.compareToIgnoreCase("TRUE")==0) {
				            	String externalDBConfName = listOfQueries.get(queryIndex).getExternalDBConfName();
				            	log.info( "Nazwa konfiguracji polaczenia z zewnetrzna baza danych: " + externalDBConfName );
				            	
				            	String sClassFullName = listOfQueries.get(queryIndex).getFullClassName();
				            	log.info( "Pelna sciezka klasy do obslugi polaczenia z zewnetrzna baza danych: " + sClassFullName );
				            	
				            	if(Tools.isNullOrEmpty(query) || Tools.isNullOrEmpty(externalDBConfName) 
				            			|| Tools.isNullOrEmpty(sClassFullName)) {
				            		throw new CUFException("Brak odpowiednich parametrow do uzyskania polaczenia z zewnetrzna baza danych. Sprawdz definicje: "+name+" w tabeli pm_querydatachooser");
				            	}
				            	
				            	log.info( "Zapytanie wykonywane na zewnetrznej bazie danych" );
				            
			            		PlusClassLoader plusClassLoader = new PlusClassLoader();
				            	
				            	Object[] oMethodArgs;
			            		Class<?>[] cMethodArgs;
			            		
				            	oMethodArgs = new Object[1];
			            		oMethodArgs[0] = externalDBConfName;

			            		cMethodArgs = new Class[1];
			            		cMethodArgs[0] = String.class;
				            	
			            		try {

			            			log.info( "Proba wywolania funkcji GetExternalDBConnection w celu uzyskania polaczenia z zewnetrzna baza danych" );
			            			// Calls a method named GetExternalDBConnection on the
			            			// configured class, passing the configuration name as its only
			            			// String argument, and expects a java.sql.Connection back.
			            			conn = (Connection) plusClassLoader.executeClassMethod(sClassFullName, "GetExternalDBConnection",  oMethodArgs,  cMethodArgs);
				            		if(conn==null || conn.isClosed()) {
				            			throw new CUFException("Brak polaczania z zewnetrzna baza danych");
				            		}

			            		}
			            		catch (Exception e) {
				            		// Every failure here, including the null or closed connection
				            		// check above, ends as this one CUFException, so the call
				            		// returns null.
				            		throw new CUFException("Blad w definicji klasy, metody lub brak definicji dla funkcji uzyskiwania polaczenia z zewnetrzna bazy danych");
			            		}
				            }
				            else {
				            	log.info( "Zapytanie wykonywane na wewnetrznej bazie danych. Proba uzyskania polaczenia z wewnetrzna baza danych" );
				            	conn = InternalDataBase.connect();
				            	if(conn == null || conn.isClosed()) {
				            		throw new CUFException("Brak polaczania z wewnetrzna baza danych");
				            	}
				            }
				            
				            // wyrazy rozdzielone parametrami, czyli tabela dlugosci o 1 wiecej, niz liczba parametrow w query
				            String[] queryTable = query.split("[?]", -1);
				            String[] queryCountTable = countQuery.split("[?]", -1);
				            
				            //ustawienie czytania z podanego polaczenia brudnych wierszy
				            DatabaseMetaData metaData = conn.getMetaData();
				            // Dirty reads are switched on only when the driver reports support for
				            // them; otherwise the connection's default isolation stays.
				            if (metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) 
				                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				
				            pstmQuery = conn.prepareStatement(query);
				            pstmCountQuery = conn.prepareStatement(countQuery);
				            
					        int indexForCountQuery;
				            
				            // Parameters are read only when the main query has placeholders; a
				            // count query with placeholders but a main query without any gets
				            // nothing bound.
				            if(queryTable.length > 1) {
				            	// parametry musza byc zdefiniowane
				            	if(Tools.isNullOrEmpty(parameters) || parameters.compareToIgnoreCase("NULL")==0) {
				            		throw new CUFException("Nie podano parameters w tabeli pm_querydatachooser");
				            	}
				            	else {
			            			log.info("Parameters: "+parameters);
				            		// parametry musza byc rozdzielone przecinkami np key:string, value:int..
				            		String [] parametersTableWithTypes = parameters.split(",");
				            		// liczba parametrow musi sie zgadzac z liczba "?" w query
				            		if((queryTable.length - 1) != parametersTableWithTypes.length) {
				            			throw new CUFException("Niezgodnosc ilosci podanych parametrow z iloscia parametrow w zapytaniu lub blad w zapytaniu liczenia rezultatow");
				            		}
				            		// example: "key:string" lub "12356:int" - tutaj ":" wystepuje tylko jako
				            		//rozdzielnik type od wartosci parametru / "DCKEY" to jest szczegolna wartosc ktora oznacza dynamiczna wartosc z dataChoosera
				            		indexForCountQuery =1;
				            		for(int k=1;k<queryTable.length;k++) {
				            			// A spec is "name" or "name:type"; when it has no type, or
				            			// splits into more than two pieces, the value is bound as
				            			// a string.
				            			String [] parametersTable = parametersTableWithTypes[k-1].split(":");
				            			// DCKEY, in any case, takes the text the user typed into
				            			// the search field of the data chooser.
				            			if(parametersTable[0].compareToIgnoreCase("DCKEY") == 0) {
					            			log.info("Parametr "+k+": query key");
					            			//"GetDataChooserContentServlet_parameter_query" to wartosc wpisana w polu searchCriteria
				            				String text = criteria.get("GetDataChooserContentServlet_parameter_query");
				                        	// jesli nie zdefiniowano typu parametru to jest typu string (1 pole w tabeli parametr)
				                        	if(parametersTable.length==2)
				                        	{
				                        		pstmQuery = SetParameterForStatement(pstmQuery,k,parametersTable[1],text);
				                        		// The guard keeps the count index within the count
				                        		// query's placeholders, which number
				                        		// queryCountTable.length - 1.
				                        		if(indexForCountQuery<queryCountTable.length)
				                        			pstmCountQuery = SetParameterForStatement(pstmCountQuery,indexForCountQuery,parametersTable[1],text);
				                        	}
				                        	else
				                        	{
				                        		pstmQuery = SetParameterForStatement(pstmQuery,k,"string",text);
		                        				if(indexForCountQuery<queryCountTable.length)
		                        				pstmCountQuery = SetParameterForStatement(pstmCountQuery,indexForCountQuery,"string",text);
	                        				}
	            						}
				            			// jesli podana wartosc jako nazwa kryterium szukania lub wartosc statyczna
	            						else {
	                        				//jezeli kryterium bylo wypelnione - jest to zwykly parametr
						                	//wartosc wpisana w polu tekstowym searchCriteria na liscie danych
	            							String text = criteria.get(parametersTable[0]);
	                        				// A criteria entry with this name wins even over the
	                        				// paging names; only when there is no such entry is
	                        				// the spec treated as a paging name or a constant.
	                        				if(text!=null) {
						            			log.info("Parametr "+k+": FormCriteria");
	                        					if(parametersTable.length==2)
	                        					{
	                        						pstmQuery = SetParameterForStatement(pstmQuery,k,parametersTable[1],text);
	                        						if(indexForCountQuery<queryCountTable.length)
	                        							pstmCountQuery = SetParameterForStatement(pstmCountQuery,indexForCountQuery,parametersTable[1],text);
	                        					}else {
	                        						pstmQuery = SetParameterForStatement(pstmQuery,k,"string",text);
	                        						if(indexForCountQuery<queryCountTable.length)
	                        							pstmCountQuery = SetParameterForStatement(pstmCountQuery,indexForCountQuery,"string",text);
	                        					}
	                        				}
	                        				//jezeli kryterium nie bylo wypelnione, to jest to wartosc statyczna - sprawdzimy co to za wartosc
	                        				else {
	                        					if(parametersTable[0].equals("startItem")) {
	                        						log.info("Parametr "+k+": startItem");
	                        						// Binding startItem in SQL marks the query as
	                        						// already offset, so later paging starts from the
	                        						// first merged row.
	                        						pstmQuery.setInt(k, Integer.valueOf(startItem));
	                        						offsetInQuery = true;
	                        						if(indexForCountQuery<=queryCountTable.length)
			                        					--indexForCountQuery; 
	                        					}
	                        					else if(parametersTable[0].equals("endItem")) {
	                        						log.info("Parametr "+k+": endItem");
	                        						// endItem is startItem + limit, e.g. startItem 20
	                        						// and limit 10 bind 30.
	                        						pstmQuery.setInt(k, Integer.valueOf(startItem+limit));
	                        						if(indexForCountQuery<=queryCountTable.length)
			                        					--indexForCountQuery; 
	                        					}
	                        					else if(parametersTable[0].equals("limit")) {
	                        						log.info("Parametr "+k+": limit");
	                        						pstmQuery.setInt(k, Integer.valueOf(limit));
	                        						if(indexForCountQuery<=queryCountTable.length)
			                        					--indexForCountQuery; 
	                        					}
	                        					else {
	                        						// stala wartosc
	                        						// jesli nie zdefiniowano typu parametru to jest typu string (1 pole w tabeli parametr)
	                        						log.info("Parametr "+k+": stala wartosc");   
						                        	if(parametersTable.length==2)
						                        	{
						                        		// For a constant the spec's first piece is the value
						                        		// itself, e.g. "5:int" binds the integer 5.
						                        		pstmQuery = SetParameterForStatement(pstmQuery,k,parametersTable[1],parametersTable[0]);
						                        		if(indexForCountQuery<queryCountTable.length)
						                        			pstmCountQuery = SetParameterForStatement(pstmCountQuery,indexForCountQuery,parametersTable[1],parametersTable[0]);
						                        	}
						                        	else
						                        	{
		                        						pstmQuery = SetParameterForStatement(pstmQuery,k,"string",parametersTable[0]);
		                        						if(indexForCountQuery<queryCountTable.length)
		                        							pstmCountQuery = SetParameterForStatement(pstmCountQuery,indexForCountQuery,"string",parametersTable[0]);
	                        						}
                        						}
	                        				}
        				            	}
				                        indexForCountQuery = indexForCountQuery+1;
	                        		}
				            	}//end of else (gdy !(isNullOrEmpty(parameters) || parameters.compareToIgnoreCase("NULL")==0)
				            }//end of if (jesli query zawiera "?" )
				            log.info("Query: "+query);
				            log.info("CountQuery: "+countQuery);
				            
				            results = new ArrayList<HashMap<String, String>>();
				            
				            // Each row becomes a fresh map keyed by the lower-cased column name;
				            // columns with the same name collapse into one key, the later column's
				            // value winning.
				            resultSet = pstmQuery.executeQuery();
				            ResultSetMetaData resultMeta=resultSet.getMetaData();
				            int numColumns = resultMeta.getColumnCount();
	
	                        
				            while (resultSet.next()) {
			                	HashMap<String,String> oneRow = new HashMap<String,String>();
	
			                	for (int i=1; i<numColumns+1; i++) {
			                		String columnName = resultMeta.getColumnName(i).toLowerCase();
			                		// przekonwertowana wartosc z resultSet
			                		String oneValue = getResult(resultSet, i);
			                		oneRow.put(columnName,oneValue);
			                	}
			                	results.add(oneRow);
	                        }//end of while
	    
	                        rsCount = pstmCountQuery.executeQuery();
	                        // Only the first column of the first count row is used, and it is
	                        // added to size, so the total sums every query of every name.
	                        if(rsCount.next()) {
	                        	size+=rsCount.getInt(1);
	                        }
	                        
	                        // tylko jesli wiersze zawieraly jakies wyniki
	                        if(results!=null && results.size() > 0) {
		                        //wypelnianie tabeli wynikow schematem {mapping->wartosc}
				            	//jako, ze ze zdefiniowanych mappings i tak korzysta grid, poinformowanie tej tabeli
				            	//czyli o tym co mamy wypisac bedzie najprostsze
				            	
		                        // MAPPINGS ma takie same w calej "results", wiec bierzemy pierwszy wiersz
		                        mappings = results.get(0).keySet().iterator();
		                        //tworzymy tabele kluczy, jesli 1-sze zawiera np. (ID, NAME) to mappingsTable ma dlugosc 2
		                        mappingsTable = new String[results.get(0).size()];
		                        // Fill the array of mappings
				            	int nrOfMappings = 0;
				            	while (mappings.hasNext()) {
				                    String oneMapping = mappings.next();
				                    log.info("Mapping: "+oneMapping);
				                    mappingsTable[nrOfMappings] = oneMapping;
				                    ++nrOfMappings;
				                }
				            	
			            		// do allResults dodajemy wszystkie wyniki w postaci hashmapy
				                for (int j=0 ; j < results.size(); j++) {
				                	
				                	row = new HashMap<String,String>();
			        	            for(int i=0;i<nrOfMappings;i++)
			        	            {
			        	            	row.put(mappingsTable[i],results.get(j).get(mappingsTable[i]));
			        	            }
			        	            allResults.add(row);
				            	}
			                }
	                        else
	                        {
	                        	log.info("Brak wynikow zapytania");
	                        }
		                
					} 
					finally // zamykanie wszystkiego
					{
						// Closed quietly in reverse order of opening, also after continue or an
						// exception, so a close error never hides the original failure.
						DbUtils.closeQuietly(rsCount);
			            DbUtils.closeQuietly(resultSet);
			            DbUtils.closeQuietly(pstmCountQuery);
			            DbUtils.closeQuietly(pstmQuery);
						// zwolnienie polaczenia
			            DbUtils.closeQuietly(conn);
					}
			        
	            	}//end of for(all queries)
	            }
	            else{
	                log.warn("Brak zapytan dla identyfikatora "+name);
	            }
        	}//end of for(Names)
            
        	log.info("Calkowita liczba wynikow: "+size);

        	// JESLI DYNAMICZNE LIMITY
			int nStartItem = offsetInQuery ? 0 : startItem;
			int nEndItem = nStartItem + limit;
			
			if (nEndItem > allResults.size())
				nEndItem = allResults.size();
			if (nStartItem > nEndItem)
				nStartItem = 0;
			
			return allResults.subList(nStartItem, nEndItem);
			
        }
        catch(CUFException e) {
        	log.error(e.getMessage());	
        	return null;
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
        }

        return null;

    }
    
    
	/**
	 * Ignores its arguments and does no query; it returns what the last getDataChooserResult call
	 * summed, including a partial sum when that call failed midway.
	 */
	@Override
	public int getDataChooserResultSize(Map<String,String> criteria, Map<String,String> customKeys)
    {
    	log.trace("************************* getDataChooserResultSize ********************");

        return size;
    }

    /**
     * Binds sValue at index according to the type name, compared ignoring case, and returns the
     * same statement; an unknown type binds nothing. Numeric and date types bind zero or the epoch
     * when the value is null or empty.
     */
    private static PreparedStatement SetParameterForStatement(PreparedStatement pstm,int index, String sType, String sValue) throws SQLException{
    	log.info("************ SetParameterForStatement(index="+String.valueOf(index)+", sType="+sType+", sValue="+sValue+") ************");
    	try{
    	if(sType.compareToIgnoreCase("string")==0) {
    		pstm.setString(index,sValue);
    	}
    	else if( sType.compareToIgnoreCase("int")==0 || sType.compareToIgnoreCase("int8")==0  
    			|| sType.compareToIgnoreCase("integer")==0) {
    		// jesli nie podano wartosci parametru, to za jego miejscem daj 0 
            if(!Tools.isNullOrEmpty(sValue)) {
                // A non-numeric value throws NumberFormatException here, which is rethrown below
                // as an SQLException.
                pstm.setInt(index,Integer.valueOf(sValue));
            }
            else {
            	pstm.setInt(index,0);
            }
    	}
    	else if( sType.compareToIgnoreCase("float")==0 || sType.compareToIgnoreCase("float8")==0) {
    		// jesli nie podano wartosci parametru, to za jego miejscem daj 0
            if(!Tools.isNullOrEmpty(sValue)) {
                pstm.setFloat(index,Float.valueOf(sValue)); 
            }
            else {
            	pstm.setFloat(index,0);
            }
    	}
    	else if( sType.compareToIgnoreCase("double")==0 || sType.compareToIgnoreCase("double8")==0) {
    		// jesli nie podano wartosci parametru, to za jego miejscem daj 0
            if(!Tools.isNullOrEmpty(sValue)) {
                pstm.setDouble(index, Double.valueOf(sValue)); 
            }
            else {
            	pstm.setDouble(index,0);
            }
    	}
    	// dla typow ponizej przy pustej wartosci ustawiana jest data z 0
    	else if( sType.compareToIgnoreCase("timestamp")==0 ) {
            if(!Tools.isNullOrEmpty(sValue)) {
                // Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss with optional
                // fractional seconds.
                pstm.setTimestamp(index,Timestamp.valueOf(sValue));}
            else {
            	// Timestamp(0) and Date(0) stand for the epoch instant, 1970-01-01 00:00:00 UTC.
            	pstm.setTimestamp(index,new Timestamp(0));
            }
    	}
    	else if( sType.compareToIgnoreCase("date")==0 ) {
            if(!Tools.isNullOrEmpty(sValue)) {
            	//Date.valueOf oczekuje tylko daty w formacie yyyy-[m]m-[d]d a nie np. yyyy-[m]m-[d]d hh:mm:ss
            	pstm.setDate(index,Date.valueOf(sValue));
            }
            else {
            	pstm.setDate(index,new Date(0));
            }
    	}
    	
    	}
    	catch(Exception e) {
    		log.error(e.getMessage(), e);
    		// Every binding error leaves as an SQLException carrying the original message and
    		// cause, which getDataChooserResult then handles in its general catch.
    		throw new SQLException(e.getMessage(), e);
    	}
    	return pstm;
    }
    
	/**
	 * Turns one cell into text: SQL NULL becomes an empty string, and DOUBLE columns with a whole
	 * value are printed through long so they carry no exponent, e.g. 8.9713831156E10 becomes
	 * "89713831156" while 2.5 stays "2.5". Other column types use getString.
	 */
	private String getResult(ResultSet resultSet, int i) throws SQLException {

        if (resultSet.getObject(i) == null)
            return "";
        else {
            Integer columnType = resultSet.getMetaData().getColumnType(i);
            
            //typ duzych liczb - jako string zwracalyby np.: 8.9713831156E10
            if (columnType.equals(Types.DOUBLE)) {
                Double value = resultSet.getDouble(i);
                
                if(value.equals(java.lang.Math.floor(value))) return Long.valueOf(value.longValue()).toString();

                return value.toString();
            } 
            else {
            	return resultSet.getString(i);
            }
        }
    }	
    
}
