/*
 * Collects every zaklad name from pm_cust_swd_zaklad, sorted, into one newline-separated string
 * written to o_lista_zakladow. execute runs the query through this class's own
 * createHibrenateQuery. That method opens a transaction on the session from HibernateUtil, binds
 * named string parameters, registers scalar columns in map order, applies optional paging and
 * commits after reading the list.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class P0010GetListOddzialow {

  public static Logger log = Logger.getLogger(P0010GetListOddzialow.class);

  public static void execute(AppParameter o_lista_zakladow) throws ClassNotFoundException {
    log.debug("*************P0010GetListOddzialow.execute( )****************************");

    try {
      String sListaOddzialow="";

      //Query
      LinkedHashMap<String,Type> hmQueryIds = new LinkedHashMap<String,Type>();  // Lista to jest lista kolumn a nie argumentów
      HashMap<String, String> hmWhereCondition = new HashMap<String, String>();   //kryteria wyszukiwania

      // With a single scalar column, Hibernate returns each row as the bare value rather than an
      // array, which is why the loop iterates Object instead of Object[].
      hmQueryIds.put("zaklad",StandardBasicTypes.STRING);

      String sQuery = "SELECT zaklad FROM pm_cust_swd_zaklad ORDER BY zaklad";

      // There are no WHERE parameters, and offset 0 with limit 0 turns paging off.
      List<Object[]> result = P0010GetListOddzialow.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);

      //Pobranie listy kolumn
      Set<String> setQueryIds = hmQueryIds.keySet();


      //Pobieranie obiektów z listy
      for (Object row : result) {
        for (String sQueryIdsKey : setQueryIds) {
          int i = 0;
          Object column = row;
          i++;

            //Pobieranie wartości
           if((sQueryIdsKey.compareToIgnoreCase("zaklad") == 0 )){    //nazwa zakladu
            // The cast holds because the only registered scalar is STRING.
            String sOddzial = (String)column;
  
            // A separator is added only between entries, so names "A" and "B" give "A\nB" and an
            // empty table gives "".
            if (StringUtils.isNotBlank(sListaOddzialow)) {
              sListaOddzialow = sListaOddzialow + "\n";
            }
            sListaOddzialow = sListaOddzialow + sOddzial;
          }
        }
      }

      // Set only on success; if the query fails the error is rethrown.
      o_lista_zakladow.the_value = sListaOddzialow;

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }//end exec
 
  /**
   * Every key in hmWhereCondition must match a named parameter in sQuery, and every key in
   * hmQueryIds must match a result column. iOffset and iLimit at 0 or below leave paging off. The
   * list is read inside a transaction that is committed here, but the session is not closed.
   */
  public static List<Object[]> createHibrenateQuery( String sQuery, int iOffset, int iLimit,
                                                     LinkedHashMap<String, Type> hmQueryIds,
                                                     HashMap<String, String> hmWhereCondition )
  {
    log.debug("*******************createHibrenateQuery**********************");

    I18N oMessage = new I18N();
    Session session = HibernateUtil.getSession();

    if (session != null && session.isOpen()) {
      Transaction transaction = session.beginTransaction();
      
      SQLQuery sqlQuery = session.createSQLQuery(sQuery);         //kwerenda wraz z listą zmiennych - SQL Query
      
      HashMap<String, Object> hmRow2 = new HashMap< String, Object> ();
      
      Set<String> setWhereCondition = hmWhereCondition.keySet();
      // tu przekazujemy kwerendzie kryteria WHERE condition
      for (String sConditionKey : setWhereCondition) {
        String sValue = hmWhereCondition.get(sConditionKey);
        // Every parameter is bound with setString, so callers pass their values as text.
        sqlQuery.setString(sConditionKey,sValue);
      }

      Set<String> setQueryIds = hmQueryIds.keySet();
      // tu dodajemy kolumny
      for (String sQueryIdsKey : setQueryIds) {
        Type scalarType = hmQueryIds.get(sQueryIdsKey);
        // Scalars are added in the LinkedHashMap's insertion order, and that order sets the
        // position of each value in the returned rows.
        sqlQuery.addScalar(sQueryIdsKey,scalarType);
      }

      if (iOffset > 0) {
        sqlQuery.setFirstResult(iOffset);
      }
      
      //ustawia max limit results 
      if(iLimit > 0) {
        sqlQuery.setMaxResults(iLimit);
      }

      List<Object[]> result = sqlQuery.list(); 

      // The commit comes after list(), so the rows are fully read before the transaction ends.
      transaction.commit();
      return result;
    }
    else {
      // A null or closed session throws a HibernateException whose message is taken from I18N
      // under the key Sesja_jest_null_lub_zamknieta.
      throw new HibernateException(""+oMessage.getString("Sesja_jest_null_lub_zamknieta")+"!");
    }
  }  
}
