/*
 * Builds account-description texts for a zaklad and kategoria by routing each row of
 * pm_cust_swd_kategorieKonta to one of four output parameters. Rows arrive sorted by opis, then
 * nrkolumny. nrkolumny 1 to 4 selects o_konto, o_centrum, o_wymiar1 or o_wymiar2, and the row's
 * opis is appended to that output's existing value on a new line. Any failure is logged and
 * rethrown as a RuntimeException.
 */
package com.talrarex.util.extension.P0010;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class P0010GetInvoiceDescriptionData {

  public static Logger log = Logger.getLogger(P0010GetInvoiceDescriptionData.class);

  public static void execute(AppParameter i_Zaklad , AppParameter i_Kategoria, AppParameter o_konto, AppParameter o_centrum, AppParameter o_wymiar1, AppParameter o_wymiar2) throws ClassNotFoundException {
    log.debug("*************P0010GetinvoiceData.execute( )****************************");
    try {
      String opis = "";
      int tmpColumnNumber = -1;

      //Query
      LinkedHashMap<String,Type> hmQueryIds = new LinkedHashMap<String,Type>();  // Lista to jest lista kolumn a nie argumentów
      HashMap<String, String> hmWhereCondition = new HashMap<String, String>();   //kryteria wyszukiwania

      // opis must come before nrkolumny, because the inner loop stores opis first and uses it once
      // it reaches nrkolumny.
      hmQueryIds.put("opis",StandardBasicTypes.STRING);
      hmQueryIds.put("nrkolumny",StandardBasicTypes.INTEGER);

      hmWhereCondition.put("zaklad", (String)i_Zaklad.the_value);
      hmWhereCondition.put("kategoria", (String)i_Kategoria.the_value);

      String sQuery = "SELECT opis, nrkolumny FROM pm_cust_swd_kategorieKonta WHERE zaklad=(:zaklad)"
                    +"AND kategoria=(:kategoria)"
                    +" ORDER BY opis, nrkolumny";

      CreateQuery queryCreator = new CreateQuery();
      List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);

      //Pobranie listy kolumn
      Set<String> setQueryIds = hmQueryIds.keySet();

      //Pobieranie obiektów z listy
      for (Object[] row : result) {
        int i = 0;
        // Reset for each row so that one row's text cannot leak into the next.
        opis = "";
        for (String sQueryIdsKeyIterator : setQueryIds) {
          Object column = row[i];
          i++;

          //Pobieranie wartości
           if((sQueryIdsKeyIterator.compareToIgnoreCase("opis") == 0 )){    //opis pola konto
             opis = (String) column;
           }

           if((sQueryIdsKeyIterator.compareToIgnoreCase("nrkolumny") == 0 )){    //to co przypisane do numeru kolumny
             // The INTEGER scalar type makes this column an Integer, and the switch then picks the
             // target output.
             tmpColumnNumber =  (Integer)column ;

             switch(tmpColumnNumber) {
               case 1:
                 // The newline is added only when the output already holds non-blank text. For
                 // example, "A" plus opis "B" gives "A\nB", while an empty output gives just "B".
                 if (StringUtils.isNotBlank((String)o_konto.the_value)) {
                   o_konto.the_value = o_konto.the_value+"\n";
                 }
                 o_konto.the_value = o_konto.the_value + opis;
                 break;
               case 2:
                 if (StringUtils.isNotBlank((String)o_centrum.the_value)) {
                   o_centrum.the_value = o_centrum.the_value+"\n";
                 }
                 o_centrum.the_value = o_centrum.the_value + opis;
                 break;
               case 3:
                 if (StringUtils.isNotBlank((String)o_wymiar1.the_value)) {
                   o_wymiar1.the_value = o_wymiar1.the_value+"\n";
                 }
                 o_wymiar1.the_value = o_wymiar1.the_value + opis;
                 break;
               case 4:
                 if (StringUtils.isNotBlank((String)o_wymiar2.the_value)) {
                   o_wymiar2.the_value = o_wymiar2.the_value+"\n";
                 }
                 o_wymiar2.the_value = o_wymiar2.the_value + opis;
                 break;
               // Column numbers outside 1 to 4 are dropped without notice.
               default:
                 break;
             }
           }
         }
      }

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // Unlike the acceptance-path lookup, failures here reach the caller.
      throw new RuntimeException(e);
    }

  }
}
