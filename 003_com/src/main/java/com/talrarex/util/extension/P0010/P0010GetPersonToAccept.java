/*
 * Picks the login of the person who must accept, based on the acceptance code held in a workflow
 * tool-agent parameter, and writes it into the o_Akceptujacy output parameter. Code "5" asks
 * DBInterface for the superior of the main acceptor, and code "6" copies the unit director value
 * unchanged; other codes leave the output as it was. The seven-parameter overload also reads
 * acceptance settings from pm_cust_swd_akceptacja for the given plant and category. For codes "7"
 * and "8" it then resolves the user holding the additional-acceptor position symbol found there.
 * The overloads that take o_Status set it to "NIE" as their last step.
 */
package com.talrarex.util.extension.P0010;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Metoda zwraca login użytkownika odpowiedzialnego za akceptację.
 */
public class P0010GetPersonToAccept {
    public static Logger log = Logger.getLogger(P0010GetPersonToAccept.class);

    public static void execute(
    	AppParameter i_kod_akceptacji, 
    	AppParameter i_akceptujacy_glownie,
    	AppParameter i_dyrektor_jednostki, 
    	AppParameter o_Akceptujacy, 
    	AppParameter o_Status){
    		
        DBInterface dbInterface = new DBInterface();

        // A null acceptance code makes this equals call throw, so callers must supply the code.
        // The two checks are independent, but one string can match only one of them, so at most
        // one assignment runs.
        if (((String) i_kod_akceptacji.the_value).equals("5")) {
            o_Akceptujacy.the_value = dbInterface.getUserNameofSuperior((String) i_akceptujacy_glownie.the_value);
        }
        if (((String) i_kod_akceptacji.the_value).equals("6")) {
        	o_Akceptujacy.the_value = i_dyrektor_jednostki.the_value;
        }
      
        // Set to NIE whichever code matched, including codes that set no acceptor.
        o_Status.the_value = "NIE";
            
    }
    public static void execute(
    	AppParameter i_kod_akceptacji, 
    	AppParameter i_akceptujacy_glownie,
    	AppParameter i_dyrektor_jednostki, 
    	AppParameter o_Akceptujacy) throws ClassNotFoundException{
    		
        DBInterface dbInterface = new DBInterface();

        if (((String) i_kod_akceptacji.the_value).equals("5")) {
            o_Akceptujacy.the_value = dbInterface.getUserNameofSuperior((String) i_akceptujacy_glownie.the_value);
        }
        if (((String) i_kod_akceptacji.the_value).equals("6")) {
        	o_Akceptujacy.the_value = i_dyrektor_jednostki.the_value;
        }                   
    }
    
    public static void execute(
    	AppParameter i_kod_akceptacji, 
    	AppParameter i_akceptujacy_glownie,
    	AppParameter i_dyrektor_jednostki, 
    	AppParameter o_Akceptujacy, 
    	AppParameter o_Status,
    	AppParameter i_zaklad,
    	AppParameter i_kategoria
    	) throws ClassNotFoundException{
        DBInterface dbInterface = new DBInterface();

        // Read once and reused for all four code comparisons.
        String sKodAkceptacji = (String)i_kod_akceptacji.the_value;

        if (sKodAkceptacji.equals("5")) {
            o_Akceptujacy.the_value = dbInterface.getUserNameofSuperior((String) i_akceptujacy_glownie.the_value);
        }
        if (sKodAkceptacji.equals("6")) {
        	o_Akceptujacy.the_value = i_dyrektor_jednostki.the_value;
        }
        try {
            String sStAkcGlowna="", sStAkcDodatkowa=""; 
                // Insertion order must match the SELECT column order, because the loop below pairs
                // each row column with a key by position.
                LinkedHashMap<String,Type> hmQueryIds = new LinkedHashMap<String,Type>();
                HashMap<String,String> hmWhereCondition = new HashMap<String,String>();
                hmQueryIds.put("kwgraniczna",StandardBasicTypes.STRING);
                hmQueryIds.put("kodakceptacji_1",StandardBasicTypes.STRING);
                hmQueryIds.put("kodakceptacji_2",StandardBasicTypes.STRING);
                hmQueryIds.put("stAkcGlowna",StandardBasicTypes.STRING);
                hmQueryIds.put("stAkcDodatkowa",StandardBasicTypes.STRING);
                hmWhereCondition.put("zaklad",(String)i_zaklad.the_value);
                hmWhereCondition.put("kategoria",(String)i_kategoria.the_value);
                // The mixed-case column names are quoted so the database does not fold their case.
                String sQuery="SELECT kwgraniczna, kodakceptacji_1, kodakceptacji_2, \"stAkcGlowna\", \"stAkcDodatkowa\"" +
                        "  FROM pm_cust_swd_akceptacja WHERE zaklad=(:zaklad) AND kategoria =(:kategoria)";
                
               CreateQuery queryCreator = new CreateQuery(); 
               List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
               Set<String> setQueryIds = hmQueryIds.keySet();
                                    
                // -1 marks that no limit value was read from the row.
                int tmp_kw_graniczny = -1;
                String tmp_kod_1 = "";
                String tmp_kod_2 = "";

           if(result != null){
                   for(Object[] row : result){
                       int idx = 0;
                       // Per-row values are reset, while sStAkcGlowna and sStAkcDodatkowa are
                       // overwritten on every row. After several rows the last row's values win,
                       // and with no rows they stay empty.
                       tmp_kw_graniczny = -1;
                       tmp_kod_1 = "";
                       tmp_kod_2 = "";
                       // Columns come back in the same order as the keys of hmQueryIds
                       for(String sQueryIdsKeyIterator: setQueryIds){
                           Object col = row[idx];
                           idx++;
                           // A null or empty limit leaves -1, and "1500" becomes 1500. Non-numeric
                           // text throws, which skips the code 7/8 step below but keeps any
                           // acceptor set for codes 5 or 6.
                           if(sQueryIdsKeyIterator.compareToIgnoreCase("kwgraniczna") == 0)
                               if((col!=null) && (((String) col).compareToIgnoreCase("") != 0))
                                   tmp_kw_graniczny = (new Long((String)col)).intValue();
                           if(sQueryIdsKeyIterator.compareToIgnoreCase("kodakceptacji_1") == 0)
                               tmp_kod_1 = (String) col;
                           if(sQueryIdsKeyIterator.compareToIgnoreCase("kodakceptacji_2") == 0)
                               tmp_kod_2 = (String) col;
                           if(sQueryIdsKeyIterator.compareToIgnoreCase("stAkcGlowna") == 0)
                               sStAkcGlowna = (String) col;
                           if(sQueryIdsKeyIterator.compareToIgnoreCase("stAkcDodatkowa") == 0)
                               sStAkcDodatkowa = (String) col;
                       }

                   }
            }

            // Codes 7 and 8 resolve the same way, through the additional acceptor position symbol.
            // If no row matched, the initial empty string is passed.
            if (sKodAkceptacji.equals("7")) {
                o_Akceptujacy.the_value = dbInterface.getUserNameByPositionSymbol(sStAkcDodatkowa);
            }else if (sKodAkceptacji.equals("8")) {
                o_Akceptujacy.the_value = dbInterface.getUserNameByPositionSymbol(sStAkcDodatkowa);
            }
            log.debug("o_Akceptujacy:"+ o_Akceptujacy.the_value);
        }catch (Exception e) {
            // Lookup errors are logged and swallowed, so o_Status is still set afterwards.
            log.error(e.getMessage(),e);
        }
        
        
        o_Status.the_value = "NIE";
                    
    }
}
