/*
 * Reads rows of table pm_idx_pzamowien for one nr_zamowienia value through DirectQuery and
 * flattens each selected column into one semicolon-joined string. addSupplierAndGetData selects
 * eight columns and returns a map from column name to the joined values of that column, in row
 * order. getProcessId does the same for processid and wraps the single joined string in a list.
 * Both escape the order value with escapeSqlLiteral before putting it in the query, and both use
 * columnText so null cells become empty segments. Exceptions are logged and not rethrown.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.hibernate.DirectQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class NotCommonGetData
{
    /**
     * Shared logger: trace records each call's inputs on entry, and error records caught
     * exceptions with their stack traces.
     */
    public static Logger log = Logger.getLogger(NotCommonGetData.class);

    public NotCommonGetData() {}

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value)
    {
        // Example: O'Brien becomes O''Brien. A null input returns null, which string concatenation
        // then writes into the query as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    // Text of a column value, empty when the column is null
    private static String columnText(Object value)
    {
        // A null cell still yields a segment, so segment k of every joined string comes from row k
        // and the columns stay aligned.
        return value == null ? "" : value.toString();
    }

    /**
     * Returns an empty map when the query returns null or throws. Otherwise it holds all eight
     * keys, each mapped to an empty string if no rows came back. iOffset and iLimit go unchanged
     * to createHibrenateQuery.
     */
    public static HashMap<String,String> addSupplierAndGetData(int iOffset,int iLimit,String sOrder)
    {
        log.trace("************************* addSupplierAndGetData(iOffset=" + String.valueOf(iOffset) + ", iLimit=" + String.valueOf(iLimit) + ", sOrder=" + sOrder + ") ********************");
        HashMap<String, String> results = new HashMap();
        try
        {
            String[] colIDs = { "nr_zamowienia", "nazwa_tab", "kod_dostawcy_tab", "towar", "ilosc", "cena_jednostkowa", "wartosc_pozycji", "status_podpiecia_zamowienia" };
            
            DirectQuery dc = new DirectQuery();
            
            // The order value is escaped before it is placed between single quotes. With distinct,
            // rows equal in all eight columns come back once.
            String sQuery = "select distinct nr_zamowienia, nazwa_tab, kod_dostawcy_tab, towar, ilosc, cena_jednostkowa, wartosc_pozycji, warunek_platnosci  from pm_idx_pzamowien where nr_zamowienia = '" + escapeSqlLiteral(sOrder) + "' ";
            
            // Insertion order here must match the select list, because the loop reads row[0] to
            // row[7] by position. Every column is read as STRING.
            LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap();
            hmQueryIds.put(colIDs[0], StandardBasicTypes.STRING);
            hmQueryIds.put(colIDs[1], StandardBasicTypes.STRING);
            hmQueryIds.put(colIDs[2], StandardBasicTypes.STRING);
            hmQueryIds.put(colIDs[3], StandardBasicTypes.STRING);
            hmQueryIds.put(colIDs[4], StandardBasicTypes.STRING);
            hmQueryIds.put(colIDs[5], StandardBasicTypes.STRING);
            hmQueryIds.put(colIDs[6], StandardBasicTypes.STRING);
            // The eighth key is written out as a literal and matches the last select column and
            // the last result key.
            hmQueryIds.put("warunek_platnosci", StandardBasicTypes.STRING);
            
            // Stays empty because the query text already carries its where clause.
            HashMap<String, String> hmWhereCondition = new HashMap();
            List<Object[]> list = null;
            try
            {
                // Copies the map into the value type createHibrenateQuery takes; the cast holds
                // because every value is StandardBasicTypes.STRING.
                LinkedHashMap<String, AbstractStandardBasicType> hmQueryIds2 = new LinkedHashMap();
                for (String key : hmQueryIds.keySet()) {
                    hmQueryIds2.put(key, (AbstractStandardBasicType)hmQueryIds.get(key));
                }
                list = dc.createHibrenateQuery(sQuery, iOffset, iLimit, hmQueryIds2, hmWhereCondition);
                if (list != null)
                {
                    String sTempNrZam = "";
                    String sTempNazwaTab = "";
                    String sTempKodTab = "";
                    String sTempTowar = "";
                    String sTempIlosc = "";
                    String sTempCenaJednostkowa = "";
                    String sTempWartoscPozycji = "";
                    String sTempWar = "";
                    int lSize = list.size();
                    for (int i = 0; i < lSize; i++)
                    {
                        Object[] row = list.get(i);
                        // Only the last row gets no trailing separator. Example: three rows whose
                        // towar is A, null and C give A;;C, and a single row gives its value
                        // alone.
                        if (i < lSize - 1)
                        {
                            sTempNrZam = sTempNrZam + columnText(row[0]) + ";";
                            sTempNazwaTab = sTempNazwaTab + columnText(row[1]) + ";";
                            sTempKodTab = sTempKodTab + columnText(row[2]) + ";";
                            sTempTowar = sTempTowar + columnText(row[3]) + ";";
                            sTempIlosc = sTempIlosc + columnText(row[4]) + ";";
                            sTempCenaJednostkowa = sTempCenaJednostkowa + columnText(row[5]) + ";";
                            sTempWartoscPozycji = sTempWartoscPozycji + columnText(row[6]) + ";";
                            sTempWar = sTempWar + columnText(row[7]) + ";";
                        }
                        else
                        {
                            sTempNrZam = sTempNrZam + columnText(row[0]);
                            sTempNazwaTab = sTempNazwaTab + columnText(row[1]);
                            sTempKodTab = sTempKodTab + columnText(row[2]);
                            sTempTowar = sTempTowar + columnText(row[3]);
                            sTempIlosc = sTempIlosc + columnText(row[4]);
                            sTempCenaJednostkowa = sTempCenaJednostkowa + columnText(row[5]);
                            sTempWartoscPozycji = sTempWartoscPozycji + columnText(row[6]);
                            sTempWar = sTempWar + columnText(row[7]);
                        }
                    }
                    results.put(colIDs[0], sTempNrZam);
                    results.put(colIDs[1], sTempNazwaTab);
                    results.put(colIDs[2], sTempKodTab);
                    results.put(colIDs[3], sTempTowar);
                    results.put(colIDs[4], sTempIlosc);
                    results.put(colIDs[5], sTempCenaJednostkowa);
                    results.put(colIDs[6], sTempWartoscPozycji);
                    results.put("warunek_platnosci", sTempWar);
                }
            }
            catch (Exception e1)
            {
                // Catches failures from the query and from row handling; the outer catch covers
                // only the setup before it.
                log.error(e1.getMessage(), e1);
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        return results;
    }
    
    /**
     * Returns null if the query returns null or throws. Otherwise it returns a list with exactly
     * one element: the joined processid values, or an empty string when there are no rows.
     */
    public static ArrayList<String> getProcessId(String sOrder)
    {
        log.trace("***************** getProcessId(sOrder=" + sOrder + ") ********************");
        ArrayList<String> processList = null;
        

        // Offset and limit of zero go unchanged to createHibrenateQuery.
        int iOffset = 0;
        int iLimit = 0;
        

        DirectQuery dc = new DirectQuery();
        
        String sQuery = "select distinct processid  from pm_idx_pzamowien where nr_zamowienia = '" + escapeSqlLiteral(sOrder) + "' ";
        

        LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap();
        hmQueryIds.put("processid", StandardBasicTypes.STRING);
        

        HashMap<String, String> hmWhereCondition = new HashMap();
        List<Object[]> list = null;
        try
        {
            LinkedHashMap<String, AbstractStandardBasicType> hmQueryIds2 = new LinkedHashMap();
            for (String key : hmQueryIds.keySet()) {
                hmQueryIds2.put(key, (AbstractStandardBasicType)hmQueryIds.get(key));
            }
            list = dc.createHibrenateQuery(sQuery, iOffset, iLimit, hmQueryIds2, hmWhereCondition);
            if (list != null)
            {
                String sProcessId = "";
                int lSize = list.size();
                for (int i = 0; i < lSize; i++)
                {
                    // Reads only index 0, since the query selects a single column.
                    Object row = list.get(i)[0];
                    if (i < lSize - 1)
                    {
                        // The same join as above: a separator after every value except the last,
                        // so two rows p1 and p2 give p1;p2.
                        sProcessId = sProcessId + columnText(row) + ";";
                    }
                    else
                    {
                        sProcessId = sProcessId + columnText(row);
                    }
                }
                processList = new ArrayList();
                processList.add(sProcessId);
            }
        }
        catch (Exception e1)
        {
            log.error(e1.getMessage(), e1);
        }
        return processList;
    }
}
