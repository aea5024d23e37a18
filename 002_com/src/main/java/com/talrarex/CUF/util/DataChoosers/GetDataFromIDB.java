/*
 * Builds a "select distinct" of the column names stored in customKeys query1 to queryN, where N is
 * nrOfMappings, from tableName followed by the condition text, and runs it through
 * InternalDataBase.executeQuery. getDataChooserResult returns the rows keyed by those names and
 * paged in memory; getDataChooserResultSize rebuilds and runs the same query and returns its row
 * count. Each method opens its own connection and closes it in finally.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * klasa pobierajaca wartosci elementow w liscie rozwijanej
 */
public class GetDataFromIDB  implements DataChooser{

	public static Logger log = Logger.getLogger(GetDataFromIDB.class);
	
	/**
	 * Any exception, including a failed close in the finally block, returns null.
	 */
	@Override
    public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, 
            String order, Map<String, String> criteria, Map<String, String> customKeys){
    	
		log.trace("************************* GetDataFromIDB Data Chooser ********************");
		
        List<Map<String, String>> allResults = new ArrayList<Map<String, String>>();

        ArrayList<HashMap<String, String>> results = null;
        
    	Connection conn = null;
    	Statement stmt = null;
        
        try{

        	String query = "select distinct ";
        	conn = InternalDataBase.connect(); 
        	stmt = conn.createStatement();
        	
        	// Parsed through Double so a value such as "2.0" is accepted and truncated to 2; with
        	// query1 "a" and query2 "b" the select list becomes "a, b".
        	int nrOfMappings = (int)Double.parseDouble(customKeys.get("nrOfMappings"));
        	
        	for(int y = 0; y < nrOfMappings; y++) {
				
				if(y != nrOfMappings - 1) {
					query = query + customKeys.get("query" + (y + 1)) + ", ";
				}
				else {
					query = query + customKeys.get("query" + (y + 1));
				}
			}
        	
        	String tableName = customKeys.get("tableName");
        	String condition = customKeys.get("condition");
        	
			
        	// With no tableName, results stays null and the loop below throws, which the catch
        	// turns into a null return.
        	if(!Tools.isNullOrEmpty(tableName)) {
        		query = query + " from " + tableName;
        		query = query + " " + condition;
        		results = InternalDataBase.executeQuery(conn, query);
        	}
        	
        	log.trace(query);

			HashMap<String, String> row = null;
			
			for (int j=0 ; j < results.size(); j++) {
				row = new HashMap<String,String>();
	            for(int i=0;i<nrOfMappings;i++){
	            	// The result maps must be keyed by exactly the configured column names, or the
	            	// copied values are null.
	            	row.put(customKeys.get("query" + (i + 1)), results.get(j).get(customKeys.get("query" + (i + 1))));
	            }
	            allResults.add(row);
			}
        	
        	// Example: 12 rows with startItem 10 and limit 5 give end 15 cut to 12, so rows 10 and
        	// 11 are returned.
        	int nEndItem = startItem + limit;
			int nStartItem = startItem;
			
			if (nEndItem > allResults.size())
				nEndItem = allResults.size();
			if (nStartItem > nEndItem)
				nStartItem = 0;
			
			return allResults.subList(nStartItem, nEndItem);
            
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return null;
        }finally{
        
	        try{
	            if(stmt != null)
	                stmt.close();
	        }catch(SQLException e){
	            log.error(e.getMessage(), e);
	            // A return inside finally replaces the value returned from the try block, so a
	            // close failure yields null even after a successful query.
	            return null;
	        }
	        try{
	            if(conn != null)
	                conn.close();
	        }catch(SQLException e){
	            log.error(e.getMessage(), e);
	            return null;
	        }

        }
    }
    
    @Override
    public int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys){
	
    	log.trace("************************* getDataChooserResultSize ********************");

    	ArrayList<HashMap<String, String>> results = null;
        
    	Connection conn = null;
    	Statement stmt = null;
        
        int count = 0;
        
        try{
        	
        	String query = "select distinct ";
        	conn = InternalDataBase.connect(); 
        	stmt = conn.createStatement();
        	
        	int nrOfMappings = (int)Double.parseDouble(customKeys.get("nrOfMappings"));
        	
        	for(int y = 0; y < nrOfMappings; y++) {
				
				if(y != nrOfMappings - 1) {
					query = query + customKeys.get("query" + (y + 1)) + ", ";
				}
				else {
					query = query + customKeys.get("query" + (y + 1));
				}
			}
        	
        	String tableName = customKeys.get("tableName");
        	String condition = customKeys.get("condition");
        
			
        	if(!Tools.isNullOrEmpty(tableName)) {
        		query = query + " from " + tableName;
        		query = query + " " + condition;
        		results = InternalDataBase.executeQuery(conn, query);
        		// The count is the number of distinct rows, matching the rows that
        		// getDataChooserResult pages over.
        		count = results.size();
        	}
        
        	
            return count;
            
        }catch(Exception e){
            log.error(e.getMessage(), e);
            // przy bledzie zwracany jest rozmiar 0
        }finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                // A close failure returns 0, replacing any count returned from the try block.
                return 0;
            }
        }

        return 0;
    }
}
