/*
 * Increments a repeat counter passed as a string parameter and writes it to the output as an
 * Integer, so "2" yields 3. Null or unparsable input is logged and leaves the output unchanged.
 */
package com.talrarex.util.extension.P0010;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0010IncRepeatCount {
	public static Logger log = Logger.getLogger(P0010IncRepeatCount.class);	  
 
    public static void execute(AppParameter i_Liczba_powtorzen, AppParameter o_Liczba_powtorzen) throws ClassNotFoundException{
    	log.debug("*************P0010IncRepeatCount.execute( )****************************");
        try {
             int liczbaPowtorzen= Integer.parseInt((String) i_Liczba_powtorzen.the_value);
             liczbaPowtorzen++;
             o_Liczba_powtorzen.the_value = liczbaPowtorzen;
        } catch(Exception e){
        	log.error(e.getMessage(),e);
        }
    }
    
  
}
