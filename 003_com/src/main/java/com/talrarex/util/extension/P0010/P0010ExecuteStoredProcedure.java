/*
 * Calls a named stored procedure with one string input and three string outputs, and hands the
 * outputs back to the workflow through the three result parameters. URL, user, password and driver
 * class come from the workflow engine's properties for its own database. The procedure is called
 * with JDBC call syntax, and its four placeholders are bound by name: the input id_dok and the
 * outputs status, description1 and description2. Any exception is logged and rethrown unchanged,
 * and the connection is closed in finally whatever happens.
 */
package com.talrarex.util.extension.P0010;

import com.microsoft.sqlserver.jdbc.SQLServerCallableStatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0010ExecuteStoredProcedure {
    
    private static Logger log = Logger.getLogger(P0010ExecuteStoredProcedure.class);
    
    
    public static void execute (
    	AppParameter  i_procesdureName, 
        AppParameter  i_parameter, 
       
        AppParameter  o_result1,
        AppParameter  o_result2, 
        AppParameter  o_result3 

         )
        throws Exception	{
    	
    	log.info("*************P0010ExecuteStoredProcedure.execute( )****************************");
    	Connection con = null;
    	 try {
    		 
    		// Every double quote is stripped from these property values, so a property stored as
    		// "abc" with quotes yields abc.
    		String sMssqlUrl = Shark.getInstance().getProperties().getProperty("DatabaseManager.DB.sharkdb.Connection.Url").replaceAll("[\"]", ""); 	
    	    String sDBUserName = Shark.getInstance().getProperties().getProperty("DatabaseManager.DB.sharkdb.Connection.User").replaceAll("[\"]", "");
    	    String sDBPassword = Shark.getInstance().getProperties().getProperty("DatabaseManager.DB.sharkdb.Connection.Password").replaceAll("[\"]", "");
    	    
    	    String driverName=Shark.getInstance().getProperties().getProperty("DatabaseManager.DB.sharkdb.JdbcDriver").replaceAll("[\"]", "");
                  
    	  
    		String procesdureName = (String) i_procesdureName.the_value;
    		String parameter = (String) i_parameter.the_value; 
    		
    		log.info("procesdureName: " + procesdureName);
    		log.info("parameter: " + parameter); 
            
    		
    		String sQuery = "EXEC " + procesdureName + " '" + parameter + "'"; 
    		
            log.debug("Querry: " + sQuery);
            
            // Loads the driver class named in the properties so DriverManager can find it; a wrong
            // name throws ClassNotFoundException, which the catch logs and rethrows.
            Class.forName(driverName);
            
            log.debug("Próba połączenia do bazy MSSQL:" + sMssqlUrl);
            
            con = DriverManager.getConnection(sMssqlUrl,sDBUserName, sDBPassword);
            
            log.debug("Nawiązano połączenie do bazy MSSQL");

            if(con.isClosed())
            {
            	log.error("Error in : P0010ExecuteStoredProcedure.execute( ). Brak polaczenia do bazy danych:" + sMssqlUrl);
            	throw new Exception("Error in : P0010ExecuteStoredProcedure.execute( ). Brak polaczenia do bazy danych:" + sMssqlUrl);
            }
                   		
            
            CallableStatement cstmt = null;
            		
            // The procedure must take exactly four parameters, and because they are bound by name
            // below, it must declare id_dok, status, description1 and description2.
            cstmt = con.prepareCall("{CALL " + procesdureName + "(?, ?, ?, ?)}"); 
            cstmt.setString("id_dok", parameter ); 
            cstmt.registerOutParameter("status", java.sql.Types.VARCHAR); 
            cstmt.registerOutParameter("description1", java.sql.Types.VARCHAR); 
            cstmt.registerOutParameter("description2", java.sql.Types.VARCHAR); 
            
            // This cast requires the connection to come from the SQL Server JDBC driver; any other
            // driver makes it throw ClassCastException.
            SQLServerCallableStatement SQLcstmt = (SQLServerCallableStatement) cstmt;
            System.out.println("Response buffering mode is: " + SQLcstmt.getResponseBuffering());
           
            
            SQLcstmt.execute(); 
			
			// Output parameters can only be read after execute has run.
			String sStatus = cstmt.getString("status"); 
			String sDescription1 = cstmt.getString("description1"); 
			String sDescription2 = cstmt.getString("description2");
			
			// Each literal $newLine$ marker becomes a real newline, with the dollar signs escaped
			// because they are regex anchors; "a$newLine$b" becomes a, a newline, then b. A null
			// output makes replaceAll throw, and the catch then logs and rethrows.
			sStatus = sStatus.replaceAll("(\\$newLine\\$)", "\n");
			sDescription1 = sDescription1.replaceAll("(\\$newLine\\$)", "\n");
			sDescription2 = sDescription2.replaceAll("(\\$newLine\\$)", "\n");
			
			log.info("status: " + sStatus); 
			log.info("description1: " + sDescription1); 
			log.info("description2: " + sDescription2); 
            
            // The outputs are assigned only after all three values are read and converted, so on
            // any failure none of them is changed.
            o_result1.the_value = sStatus; 
            o_result2.the_value = sDescription1; 
            o_result3.the_value = sDescription2; 
            
            log.info("P0010ExecuteStoredProcedure.execute( ) finished ok");         
            
         }	    	
         catch (Exception e)
         {
        	 log.error("Error in : P0010ExecuteStoredProcedure.execute( )." + e.getMessage(), e);
        	 throw e;
         }
         finally
         {
        	 if (con != null) {
        		 try {
        			 // A failure while closing is only logged, so it does not replace an exception
        			 // already thrown from the try block.
        			 con.close();
        		 } catch (Exception ce) {
        			 log.error("Error in : P0010ExecuteStoredProcedure.execute( )." + ce.getMessage(), ce);
        		 }
        	 }
         }
    	
    }
  
}
