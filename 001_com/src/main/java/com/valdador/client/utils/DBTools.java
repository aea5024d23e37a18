package com.valdador.client.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class DBTools {
	public static Logger log = Logger.getLogger(DBTools.class);
	/**
	 * Returns the value column of the first matching row, or "" when no row matches.
	 */
	public static String GetConstatntFromDB(String field){
		String result = "";
		SQLFinder finder = FinderFactory.getSQLFinder();
	    SQLBuilder builder = new SQLBuilder();		
		builder.setQuery("select * from pm_cust_process_constatns where field=:field");
		builder.addScalar("value", StandardBasicTypes.STRING);
		builder.setParameter("field", field);
		List<Map<String, Object>> data = finder.find(builder);
		for (Iterator<Map<String, Object>> iterator = data.iterator(); iterator.hasNext();) {
			Map<String, Object> map = iterator.next();
			result = (String)map.get("value");
			break;
		}	
		return result;
	}
	/**
	 * Runs every query definition stored under queryId and concatenates their rows; each row maps
	 * lower-case column names to string values, with SQL NULL as "". Returns null on any error.
	 */
	public static List<Map<String, String>> GetDataFromDB(String queryId, Map<String, String> criteria)throws Exception{
		// dwuwymiarowa mapa wynikow
		List<Map<String, String>> allResults = new ArrayList<Map<String,String>>();
		
		ArrayList<HashMap<String, String>> results = null; // wynii
		Connection conn = null; // polaczenie		
		ResultSet rs = null; // rs glownego zapytania
		ResultSet rsCount = null; // rs dla zapytania o ilosc wynikow
		PreparedStatement pstmQuery = null; // przygotowane glowne zapytanie
		PreparedStatement pstmCountQuery = null; // przygotowane zapytanie o ilosc wynikow

		try{
			// pobieram zapytania z tabeli pm_querydatachooser na podstawie id
			List<QueryDataChooser> listOfQueries = QueryDataChooserManager.getQueryDataChooserForName(queryId);
			if(listOfQueries != null && listOfQueries.size() > 0){
				HashMap<String, String> row = null;; // jeden wiersz wyniku
				for(int queryIndex = 0; queryIndex < listOfQueries.size(); queryIndex++){
					String 	parameters = listOfQueries.get(queryIndex).getParameters(), // parametry do glowneogo zapytania
							query = listOfQueries.get(queryIndex).getQuery(), // glowne zapytanie
							countQuery = listOfQueries.get(queryIndex).getCountQuery(); // zapytanie o ilosc wynikow

					// Both the main and the count query must be non-blank; otherwise the
					// definition is skipped with a warning.
					if(StringUtils.isNotBlank(query) && StringUtils.isNotBlank(countQuery) && query.compareToIgnoreCase(" ") != 0 && countQuery.compareToIgnoreCase(" ") != 0){
						// zamykam polaczenie z poprzedniej definicji przed uzyskaniem nowego
						if(conn != null && !conn.isClosed()) conn.close();
						// proba uzyskania polaczenia z baza danych systemu lub zewnetrzna baza danych
						String 	externaldb = listOfQueries.get(queryIndex).getExternalDB(); // identyfikator okreslajacy czy polaczenie z zewnetrzna baza danych

						if(externaldb != null && externaldb.compareToIgnoreCase("TRUE") == 0){
							// pobieram nazwe konfiguracji polaczenia z zewnetrzna baza danych
							String externalDBConfName = listOfQueries.get(queryIndex).getExternalDBConfName();
							log.debug("Nazwa konfiguracji polaczenia z zewnetrzna baza danych: "+externalDBConfName);

							// pobieram pelna sciezke do klasy uzyskujacej polaczenie z zewnetrzna baza danych
							String sClassFullName = listOfQueries.get(queryIndex).getFullClassName();
							log.debug("Pelna sciezka klasy do obslugi polaczenia z zewnetrzna baza danych: "+sClassFullName);
							
							// Missing connection configuration or class name stops the whole
							// lookup, not just this definition.
							if(!StringUtils.isNotBlank(query) || !StringUtils.isNotBlank(externalDBConfName) || !StringUtils.isNotBlank(sClassFullName))
								throw new CUFException("Brak odpowiednich parametrow do uzyskania polaczenia z zewnetrzna baza danych. Sprawdz definicje: "+ queryId +" w tabeli pm_querydatachooser");
							
							log.info("Zapytanie wykonywane na zewnetrznej bazie danych");
							
							PlusClassLoader plusClassLoader = new PlusClassLoader();
							Object[] oMethodArgs = new Object[1];
							oMethodArgs[0] = externalDBConfName;
							Class<?>[] cMethodArgs = new Class[ 1 ];
							cMethodArgs[0] = String.class;
							
							try{
								log.info("Proba wywolania funkcji GetExternalDBConnection w celu uzyskania polaczenia z zewnetrzna baza danych");
								// The connection comes from a static-style method
								// GetExternalDBConnection(String) called by reflection on the
								// configured class.
								conn = (Connection)plusClassLoader.executeClassMethod(sClassFullName, "GetExternalDBConnection", oMethodArgs, cMethodArgs);
								if(conn == null || conn.isClosed())
									throw new CUFException("Brak polaczania z zewnetrzna baza danych");
							}
							catch(Exception e){
								// The original cause is dropped here; only the generic message is
								// logged.
								throw new CUFException("Blad w definicji klasy, metody lub brak definicji dla funkcji uzyskiwania polaczenia z zewnetrzna bazy danych");
							}
						}
						else{						
							log.info("Zapytanie wykonywane na wewnetrznej bazie danych. Proba uzyskania polaczenia z wewnetrzna baza danych");
							conn = InternalDataBase.connect();

							// jezeli wewnetrzne polaczenie zwrocilo null lub polaczenie jest juz zamkniete to przerywaj dzialanie
							if(conn == null || conn.isClosed())
								throw new CUFException("Brak polaczania z wewnetrzna baza danych");
						}

						// distrybuuj glowne zapytanie oraz zapytanie o ilosc wynikow na tablice stringow (na elementy miedzy '?')
						String[] 	queryTable = query.split("[?]", -1),
									queryCountTable = countQuery.split("[?]", -1);

						// przygotowuje glowne zapytanie bez parametrow i zapytanie o ilosc wynikow bez parametrow
						pstmQuery = conn.prepareStatement( query );
						// The count query is executed but its result is never read; it still has
						// to be valid SQL and gets parameters bound.
						pstmCountQuery = conn.prepareStatement( countQuery );

						// Moves in step with k, so the count query gets the same parameter
						// positions as the main query.
						int indexForCountQuery = 1; // indeks na ktorym jest umieszczany parametr dla zapytania o ilosc wynikow
						// jezeli glowne zapytanie jest parametryzowane to najpierw uzupelniam parametry
						if(queryTable.length > 1){
							// jezeli nie podano parameters param<j=1, k> to wylap wyjatek
							if(StringUtils.isNotBlank(parameters) && parameters.compareToIgnoreCase("NULL") != 0){
								log.debug("Parameters: "+parameters);
	
								// podziel ciaf parameters na poszczegolne parametry z typem na tablice
								String[] parametersTableWithTypes = parameters.split(",");
								
								// The number of "?" marks must equal the number of comma-separated
								// parameter specs. Example: "a=? and b=?" needs two, as
								// "id:int,name".
								if((queryTable.length - 1) != parametersTableWithTypes.length){
									throw new CUFException("Niezgodnosc ilosci podanych parametrow z iloscia parametrow w zapytaniu lub blad w zapytaniu liczenia rezultatow");
								}
								// uzywaj PreparedStatement, aby zmianienne przechowywane w obiekcie modyfikowac, a nie tworzyc 
								// nowe obiekty typu String, zamiast concat
								for(int k = 1; k < queryTable.length; k++){
									// distrybuuj parametry_xx na tablice stringow(na elementy miedzy ':' )
									String[] parametersTable = parametersTableWithTypes[k - 1].split(":");

									// jezeli paramerty to int, float, text itp zaduzylem query keya skopiuj wartosc z mapy
									if(parametersTable[0].compareToIgnoreCase("DCKEY") == 0){
										// A spec named DCKEY takes its value from the data chooser
										// query text in the criteria.
										log.debug("Parametr "+(k)+": query key");
										String text = criteria.get("GetDataChooserContentServlet_parameter_query");
										// A spec "name:type" binds with that type; a spec without
										// a type binds as a string.
										if(parametersTable.length == 2){
											pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], text);
											// jezeli nie dojechalem do konca tablicy parametrow zapytania o ilosc wynikow
											if(k <= queryCountTable.length)
												pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], text);
										}
										else{
											pstmQuery = SetParameterForStatement(pstmQuery, k, "string", text);
											// jezeli nie dojechalem do konca tablicy parametrow zapytania o ilosc wynikow
											if(k <= queryCountTable.length)
												pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", text);
										}
									}
									else{
										// jezeli parametr to wartosc z formularza to przekopiuj wartosc z criteria
										String text = criteria.get(parametersTable[0]);
										// Names not found in criteria are treated as constants,
										// except startItem, endItem and limit, which are left
										// unbound.
										if(text != null){
											log.debug("Parametr "+(k)+": FormCriteria");
											if(parametersTable.length == 2){
												pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], text);
												// jezeli nie dojechalem do konca tablicy parametrow zapytania o ilosc wynikow
												if(k <= queryCountTable.length)
													pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], text);
											}
											else{
												pstmQuery = SetParameterForStatement(pstmQuery, k, "string", text);
												// jezeli nie dojechalem do konca tablicy parametrow zapytania o ilosc wynikow
												if(k <= queryCountTable.length)
													pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", text);
											}
										}
										else{
											// jezeli parametr to startItem, endItem lub limit nie kopiuj go
											if(parametersTable[0].equals( "startItem" )){
												log.debug("Parametr "+(k)+": startItem");
											}
											else if(parametersTable[0].equals( "endItem" )){
												log.debug("Parametr "+(k)+": endItem");
											}
											else if(parametersTable[0].equals( "limit" )){
												log.debug("Parametr "+(k)+": limit");
											}
											else{
												// jezeli parametr to string i podano wartosc to przekopiuj ja
												log.debug("Parametr "+(k)+": stala wartosc");
												if(parametersTable.length == 2){
													// A constant binds the spec name itself as the
													// value, e.g. "5:int" binds 5.
													pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], parametersTable[0]);
													// jezeli nie dojechalem do konca tablicy parametrow zapytania o ilosc wynikow
													if(k <= queryCountTable.length)
														pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], parametersTable[0]);
												}
												else{
													pstmQuery = SetParameterForStatement(pstmQuery, k, "string", parametersTable[0]);
													// jezeli nie dojechalem do konca tablicy parametrow zapytania o ilosc wynikow
													if(k <= queryCountTable.length)
														pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", parametersTable[0]);
												}
											}
										}
									}
									indexForCountQuery++;
								}
							}
							else{
								throw new CUFException("Nie podano parameters w tabeli pm_querydatachooser");
							}
						}
						log.debug("Query: "+query);
						log.debug("CountQuery: "+countQuery);
						
						// przygotowuje wynik dla wykonywanego glownego zapytania
						results = new ArrayList<HashMap<String, String>>();
						
						// wykonuje glowne zapytanie
						rs = pstmQuery.executeQuery();

						// inicjuje metadane pozyskane z wyniku glownego zapytania
						ResultSetMetaData rsmd = rs.getMetaData();

						// okreslam w pozyskanych metadanych liczbe kolumn wyniku glownego zapytania
						int numColumns = rsmd.getColumnCount();

						// dla kazdego rekordu wyniku glownego zapytania
						while(rs.next()) {
							//	przygotowuj jeden wiersz wyniku
							HashMap<String, String> oneRow = new HashMap<String, String>();

							// odczytaj kolumny jednego wiersza wyniku: zawartosc i nazwe
							for(int i=1 ; i<numColumns+1 ; i++){
								// pobierz nazwe kolumny zawartej w metadanych, oraz ja sam
								String 	columnName = rsmd.getColumnName(i),
										oneValue = rs.getString(columnName);

								// Column names are lower-cased, so output keys in JSON must be
								// lower case.
								columnName = columnName.toLowerCase();

								// jezeli wartosc to null to zmien ja na pusty string
								if (oneValue == null)
									oneValue = "";
									// przekopiuj wartosc do jednego wiersza wyniku
									oneRow.put(columnName, oneValue);
							}

							// przekopiuj jeden wiersz wyniku do wyniku zapytania
							results.add(oneRow);
						}

						// wykonuje zapytanie o ilosc wynikow
						rsCount = pstmCountQuery.executeQuery();
						
						// jezeli wynik glownego zapytania umieszczonego we wsadowej mapie nie jest pusty
						if(results != null && results.size() > 0){
							// utwoz iteratora mapowan do kolumn wyniku pojedynczego zapytania oraz
							Iterator<String> 	mappings = results.get(0).keySet().iterator();
							// Column keys are taken from the first row; every row has the same
							// columns, so this covers all rows.
							String[] mappingsTable = new String[ results.get(0).size() ];
							
							int nrOfMappings = 0;
							while(mappings.hasNext()){
								String oneMapping = mappings.next();
								log.debug("Mapping: "+oneMapping);
								mappingsTable[nrOfMappings] = oneMapping;
								nrOfMappings++;
							}
							for(int j = 0; j < results.size(); j++){
								row = new HashMap<String, String>();								
								for(int i = 0; i < nrOfMappings; i++){
									// dodaj kolumne jednego wiersza
									row.put(mappingsTable[i], results.get(j).get(mappingsTable[i]));
								}
								// dodaj jeden wiersz do wyniku
								allResults.add(row);
							}							
						}
						else
							log.info("Brak wynikow zapytania");
					}
					else
						log.warn("Niepoprawnie zdefiniowane zapytania dla identyfikatora "+queryId);
				}
			}
			else
				log.warn("Brak zapytan dla identyfikatora "+queryId);
		}
		catch(CUFException e){
			log.error(e.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return null;
		}
		finally{
			// Statements are not closed here; they are released with the connection only when it
			// gets closed.
			try {
				if(rsCount != null) rsCount.close();
				if(rs != null) rs.close();
				if(conn != null && !conn.isClosed()) conn.close();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
		return allResults;
	}
	/**
	 * Unknown types leave the parameter unbound; blank values become 0, epoch timestamp or epoch
	 * date.
	 */
	private static PreparedStatement SetParameterForStatement(PreparedStatement pstm, int index, String sType, String sValue)throws SQLException{
		log.debug("************ SetParameterForStatement(index="+String.valueOf(index)+", sType="+sType+", sValue="+sValue+") ************");
		try{
			if(sType.compareToIgnoreCase("string") == 0){
				pstm.setString(index, sValue);
			}
			else if(sType.compareToIgnoreCase("int") == 0 || sType.compareToIgnoreCase("int8") == 0 || sType.compareToIgnoreCase("integer") == 0){
				if(StringUtils.isNotBlank(sValue))
					pstm.setInt(index, Integer.valueOf(sValue).intValue());
				else
					pstm.setInt(index, 0);
			}
			else if(sType.compareToIgnoreCase("float") == 0 || sType.compareToIgnoreCase("float8") == 0){
				if(StringUtils.isNotBlank(sValue))
					pstm.setFloat(index, Float.valueOf(sValue).floatValue());
				else
					pstm.setFloat(index, 0);
			}
			else if(sType.compareToIgnoreCase("double") == 0 || sType.compareToIgnoreCase("double8") == 0){
				if(StringUtils.isNotBlank(sValue))
					pstm.setDouble(index, Double.valueOf(sValue));
				else
					pstm.setDouble(index, 0);
			}
			else if(sType.compareToIgnoreCase("timestamp") == 0){
				if(StringUtils.isNotBlank(sValue))
					pstm.setTimestamp(index, Timestamp.valueOf(sValue));
				else
					pstm.setTimestamp(index, new Timestamp(0));
			}
			else if(sType.compareToIgnoreCase("date") == 0){
				if(StringUtils.isNotBlank(sValue))
					pstm.setDate(index, Date.valueOf(sValue));
				else
					pstm.setDate(index, new Date(0));
			}
		}catch (IllegalArgumentException e) {
			// Conversion errors are reported to the caller as an SQLException.
			throw new SQLException("Niepoprawna wartosc parametru "+index+" dla typu "+sType, e);
		}catch (Exception e) {
			// A parameter the count query does not have is logged at debug level only.
			log.debug(e.getMessage(),e);
		}
		return pstm;
	}
	
	/**
	 * Only keys whose JSON value is exactly "value" are copied, taking the value from the process
	 * context under the same key. Example: {"nip":"value"} gives nip from the context.
	 */
	public static Map<String, String> GetCriteriaFromJSON(String sJSON, Map<String, Object> processContext) throws Exception{
		/** factory do obslugi JSON */
		JsonFactory factory = new JsonFactory();
		
		/** mapper do obslugi JSON */
		ObjectMapper mapper = new ObjectMapper(factory);
		Map<String, String> criteria = new HashMap<String, String>();
		HashMap<String, Object> inputParams = mapper.readValue(sJSON, new TypeReference<HashMap<String, Object>>(){});
		for(String key : inputParams.keySet()){
			// Non-string JSON values raise a ClassCastException, which fails the whole call.
			String value = (String)inputParams.get(key);
			if (StringUtils.isNotBlank(value) && value.compareTo("value") == 0){
				String processValue = (String)processContext.get(key);
				criteria.put(key, processValue);
			}
		}
		return criteria;
	}
	
	/**
	 * Maps the output keys marked "value" to columns of the first result row only.
	 */
	public static Map<String, Object> GetResultsFromJSON(String sJSON, List<Map<String, String>> lResult) throws Exception{
		JsonFactory factory = new JsonFactory();
		ObjectMapper mapper = new ObjectMapper(factory);
		Map<String, Object> hmResults = new HashMap<String, Object>();
		HashMap<String, Object> hmParams = mapper.readValue(sJSON, new TypeReference<HashMap<String, Object>>(){});
		
		for (Iterator<Map<String, String>> iterator = lResult.iterator(); iterator.hasNext();) {	// tylko pierwszy rekord z bazy danych
			Map<String, String> mapResult = iterator.next();
			for(String key : hmParams.keySet()){
				String value = (String)hmParams.get(key);
				if (StringUtils.isNotBlank(value) && value.compareTo("value") == 0){
					String processValue = mapResult.get(key);
					hmResults.put(key, processValue);
				}
			}
			// Stops after the first row, so further rows never reach the process.
			break;
		}
		return hmResults;
	}
}
