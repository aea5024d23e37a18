/*
 * Decides who must accept an invoice description and writes the result into the output parameters.
 * One SQL query on pm_cust_swd_akceptacja, filtered by zaklad and kategoria, supplies a threshold
 * amount, two candidate acceptance codes and two position symbols. The absolute gross amount is
 * compared with the threshold to pick one of the two codes. The unit director is then looked up,
 * and the chosen code decides which DBInterface lookups fill the main and additional acceptor
 * outputs. Any exception is logged and not rethrown, so outputs keep whatever values were set
 * before the failure.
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

public class P0010GetAcceptancePath {

  public static Logger log = Logger.getLogger(P0010GetAcceptancePath.class);

  /**
   * Reads the_value of the input parameters and writes the_value of the outputs. i_kwota_brutto
   * must hold a Double and the other inputs must hold Strings, or a cast fails and the failure is
   * only logged.
   */
  public static void execute( AppParameter i_osoba_opisujaca,
                              AppParameter i_jednostka_organizacyjna,
                              AppParameter i_zaklad,
                              AppParameter i_kategoria,
                              AppParameter i_kwota_brutto,
                              AppParameter o_akceptujacy_glownie,
                              AppParameter o_akceptujacy_dodatkowo,
                              AppParameter o_kod_akceptacji,
                              AppParameter o_dyrektor_jednostki ) throws ClassNotFoundException {
     
    DBInterface dbInterface = new DBInterface();

    try {
      //Query
      LinkedHashMap<String,Type> hmQueryIds = new LinkedHashMap<String,Type>();  // Lista to jest lista kolumn a nie argumentów
      HashMap<String, String> hmWhereCondition = new HashMap<String, String>();   //kryteria wyszukiwania
      
      String sStAkcGlowna = "";
      String sStAkcDodatkowa = "";

      // The loop below reads row[i] while walking these keys in insertion order, so the SELECT
      // list has to name the columns in this same order.
      hmQueryIds.put("kwgraniczna",StandardBasicTypes.STRING);
      hmQueryIds.put("kodakceptacji_1",StandardBasicTypes.STRING);
      hmQueryIds.put("kodakceptacji_2",StandardBasicTypes.STRING);
      hmQueryIds.put("stAkcGlowna",StandardBasicTypes.STRING);
      hmQueryIds.put("stAkcDodatkowa",StandardBasicTypes.STRING);

      
      hmWhereCondition.put("zaklad", (String)i_zaklad.the_value );
      hmWhereCondition.put("kategoria", (String)i_kategoria.the_value );

      String sQuery = "SELECT kwgraniczna, kodakceptacji_1, kodakceptacji_2, \"stAkcGlowna\", \"stAkcDodatkowa\"  FROM pm_cust_swd_akceptacja WHERE zaklad=(:zaklad) "
                +"AND kategoria =(:kategoria)";

      CreateQuery queryCreator = new CreateQuery();
      List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);

      //Pobranie listy kolumn
      Set<String> setQueryIds = hmQueryIds.keySet();

      //Pobieranie obiektów z listy
      if (result == null) {
        // A null result sets the code to "5", which matches none of the branches below, so it ends
        // in the superior-of-describer branch.
        o_kod_akceptacji.the_value = "5";

      } else {
        // An empty list leaves o_kod_akceptacji as it came in. With several rows, each row
        // overwrites the code and both position symbols, so the last row wins.
        for (Object[] row : result) {
          int i = 0;
          // -1 marks a missing or empty threshold, and that forces the first code.
          int tmp_kw_graniczny = -1;
          String tmp_kod_1 = "";
          String tmp_kod_2 = "";
          for (String sQueryIdsKeyIterator : setQueryIds) {
            Object column = row[i];
            i++;

            //Pobieranie wartości
            if ((sQueryIdsKeyIterator.compareToIgnoreCase("kwgraniczna") == 0) && (column != null) && (((String) column).compareToIgnoreCase("") !=0)) {    //pole kwota graniczna
              // The threshold text is parsed as a Long and narrowed to int, so "1000" gives 1000.
              // Text with a fraction throws, and the exception is only logged.
              tmp_kw_graniczny = new Long((String)column).intValue();
            }

            if ((sQueryIdsKeyIterator.compareToIgnoreCase("kodakceptacji_1") == 0)) {    //pole kod akceptacji 1
              tmp_kod_1 = (String) column;
            } 
            
            if ((sQueryIdsKeyIterator.compareToIgnoreCase("kodakceptacji_2") == 0)) {    //pole kod akceptacji 2
              tmp_kod_2 = (String) column;
            }
            
            if ((sQueryIdsKeyIterator.compareToIgnoreCase("stAkcGlowna") == 0)) {    //pole symbol stanowiska akceptujacego
              sStAkcGlowna = (String) column;
            }
            
            if ((sQueryIdsKeyIterator.compareToIgnoreCase("stAkcDodatkowa") == 0)) {    //pole symbol stanowiska akceptujacego
              sStAkcDodatkowa = (String) column;
            }
          
            //czy jest to legalny limit ?
            String sKwotaBrutto = ((Double) i_kwota_brutto.the_value).toString();
            
            // The comparison runs once per column inside the inner loop, so only the pass after
            // the last column sees all five fields of the row.
            String sKwGraniczna = tmp_kw_graniczny+"";
                        
            Double dKwotaBrutto = Double.parseDouble(sKwotaBrutto);
            
            if (dKwotaBrutto.doubleValue() < 0) {
              // Negative amounts are compared by magnitude, so -1500.0 becomes 1500.0.
              dKwotaBrutto = Math.abs(dKwotaBrutto.doubleValue());
            }

            log.debug("sKwotaBrutto:"+sKwotaBrutto+" dKwotaBrutto:"+dKwotaBrutto+" tmp_kw_graniczny:"+tmp_kw_graniczny);
            
            // kwota brutto osiaga lub przekracza kwote graniczna
            if ((tmp_kw_graniczny != -1 ) && 
                !(Double.parseDouble(sKwGraniczna) > dKwotaBrutto.doubleValue()) )
            {
              // Example: threshold 1000 and gross 1500.0 give !(1000 > 1500) = true, so the second
              // code is used. Gross exactly 1000 also lands here, while 999.99 takes the first
              // code.
              log.debug("tmp_kod_2:"+tmp_kod_2);
              o_kod_akceptacji.the_value = tmp_kod_2;
            } else {
              log.debug("tmp_kod_1:"+tmp_kod_1);
              o_kod_akceptacji.the_value = tmp_kod_1;
            }
          }
        }
      }
     
      // The director is fetched before the code is checked because code "2" copies it as the main
      // acceptor.
      o_dyrektor_jednostki.the_value = dbInterface.getDirectorNameByOrganizationalUnit((String) i_jednostka_organizacyjna.the_value);

      // A null code left by a null column or an unset incoming code falls through to the
      // superior-of-describer branch.
      if ("2".equals(o_kod_akceptacji.the_value)) {           // dyrektor
        o_akceptujacy_glownie.the_value = o_dyrektor_jednostki.the_value;
      }else if ("3".equals(o_kod_akceptacji.the_value)) {    //symbol stanowiska akceptujacego
        // sStAkcGlowna comes from the last row read and stays "" when no row was returned.
        o_akceptujacy_glownie.the_value = dbInterface.getUserNameByPositionSymbol(sStAkcGlowna);  
      } else if ("7".equals(o_kod_akceptacji.the_value)) {    //stanowisko glowne i dodatkowe
        o_akceptujacy_glownie.the_value = dbInterface.getUserNameByPositionSymbol(sStAkcGlowna);
        o_akceptujacy_dodatkowo.the_value = dbInterface.getUserNameByPositionSymbol(sStAkcDodatkowa);
      }else if ("8".equals(o_kod_akceptacji.the_value)) {    //przelozony osoby opisujacej i stanowisko dodatkowe
        o_akceptujacy_glownie.the_value = dbInterface.getUserNameofSuperior((String) i_osoba_opisujaca.the_value);
        o_akceptujacy_dodatkowo.the_value = dbInterface.getUserNameByPositionSymbol(sStAkcDodatkowa);
      }else {
            // Every other code, including null and "5", uses the describer's superior and clears
            // the additional acceptor. In the "2" and "3" branches the additional acceptor is left
            // as it came in.
            o_akceptujacy_glownie.the_value = dbInterface.getUserNameofSuperior((String) i_osoba_opisujaca.the_value);
            o_akceptujacy_dodatkowo.the_value = null;               
          }

      log.debug("o_akceptujacy_glownie:"+o_akceptujacy_glownie.the_value);
      log.debug("o_akceptujacy_dodatkowo:"+o_akceptujacy_dodatkowo.the_value);

      
    } catch (Exception e) {
      // The exception is not rethrown, so the caller sees no failure.
      log.error(e.getMessage(), e);
    }

  }
}
