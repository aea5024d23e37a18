/*
 * Runs native SQL through Hibernate. createHibrenateQuery returns rows as Object arrays shaped by
 * the declared scalars, with optional paging. executeHibrenateQuery runs a modifying statement and
 * returns the row count. Both bind every hmWhereCondition entry as a named string parameter, run
 * inside one transaction and roll back on a HibernateException. Both also call
 * HibernateUtil.closeSession and then close the session in finally.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class CreateQuery
{
	public static Logger log = Logger.getLogger( CreateQuery.class );

    @SuppressWarnings( "unchecked")
	public List<Object[]> createHibrenateQuery(	String sQuery,
			int iOffset,
			int iLimit,
			LinkedHashMap<String,Type> hmQueryIds, 
			HashMap<String, String> hmWhereCondition )
    {
    	// I18N is used only to build the error message when no usable session is available.
    	final I18N oMessage = new I18N();
        Session session = HibernateUtil.getSession();
        
        if (session != null && session.isOpen())
        {
            Transaction transaction = session.beginTransaction();
            SQLQuery sqlQuery = session.createSQLQuery(sQuery);
            
            HashMap<String,String> hmConditionValues = new HashMap<String, String>();
            
            Set<String> setWhereCondition = hmWhereCondition.keySet();
            // Each key is bound as :key, so every key in the map must be a named parameter in
            // sQuery.
            for( String sConditionKey:setWhereCondition)
            {
            	String sValue = hmWhereCondition.get(sConditionKey);
            	log.debug("Condition:"+sConditionKey+" value: "+sValue);
            	sqlQuery.setString(sConditionKey, sValue);
            }
            
            Set<String> setQueryIds = hmQueryIds.keySet();
            // The LinkedHashMap keeps insertion order, which sets the order of values in each
            // Object[]: keys id then name give rows of [id, name].
            for( String sQueryIdsKey:setQueryIds)
            {
            	Type scalarType = hmQueryIds.get(sQueryIdsKey);
            	sqlQuery.addScalar(sQueryIdsKey,scalarType);
            	
            }
           //Ustawianie zakresu wyników
            if (iOffset > 0)
            	sqlQuery.setFirstResult(iOffset);
            // A value of zero or less leaves that bound unset, so 0 and 0 return every row, while
            // offset 20 with limit 10 returns rows 21 to 30.
            if (iLimit > 0)
            	sqlQuery.setMaxResults(iLimit);
            
            List<Object[]> result = null;
            try
            {
            	log.debug("Query: "+sqlQuery.getQueryString());
                result = sqlQuery.list();
                
                transaction.commit();
            } 
            catch (HibernateException he)
            {
                try
                {
                    if (transaction != null && session.isOpen())
                        transaction.rollback();
                }
                catch (HibernateException he1)
                {
                    // A failed rollback is only logged, and the original HibernateException is
                    // still rethrown.
                    log.error(he.getMessage(), he1);
                }
                throw he;
            } 
            finally
            {
                try {
                	// closeSession runs first, and the explicit close happens only if the session
                	// is still open after it.
                	HibernateUtil.closeSession();
                    if (session != null && session.isOpen())
                        session.close();
                } catch (HibernateException he)
                {
                    log.error(he.getMessage(), he);
                }
            }
            
            return result;
        }
        else
        {
            // The message is the localized text for the key Sesja_jest_null_lub_zamknieta followed
            // by "!".
            throw new HibernateException(oMessage.getString("Sesja_jest_null_lub_zamknieta") +"!");
        }
    }
    
    /**
     * Here hmQueryIds holds values rather than types. Each entry is bound as a named string
     * parameter, just like the where conditions, so together the two maps supply every parameter
     * of the statement.
     */
    public int executeHibrenateQuery(	String sQuery,
			LinkedHashMap<String,String> hmQueryIds, 
			HashMap<String, String> hmWhereCondition )
    {
    	final I18N oMessage = new I18N();
        Session session = HibernateUtil.getSession();
        
        if (session != null && session.isOpen())
        {
            Transaction transaction = session.beginTransaction();
            SQLQuery sqlQuery = session.createSQLQuery(sQuery);
            
            HashMap<String,String> hmConditionValues = new HashMap<String, String>();
            
            Set<String> setWhereCondition = hmWhereCondition.keySet();
            for( String sConditionKey:setWhereCondition)
            {
            	String sValue = hmWhereCondition.get(sConditionKey);
            	log.debug("Condition:"+sConditionKey+" value: "+sValue);
            	sqlQuery.setString(sConditionKey, sValue);
            }
            
            Set<String> setQueryIds = hmQueryIds.keySet();
            for( String sQueryIdsKey:setQueryIds)
            {
            	String sValue = hmQueryIds.get(sQueryIdsKey);
            	log.debug("Set value:"+sQueryIdsKey+" value: "+sValue);
            	sqlQuery.setString(sQueryIdsKey, sValue);	            	
            }
           
            int iResult=-1;
            try
            {
            	log.debug("Query: "+sqlQuery.getQueryString());
            	// executeUpdate returns the number of rows affected, and the transaction is
            	// committed only after it succeeds.
            	iResult = sqlQuery.executeUpdate();                
                transaction.commit();
            } 
            catch (HibernateException he)
            {
                try
                {
                    if (transaction != null && session.isOpen())
                        transaction.rollback();
                }
                catch (HibernateException he1)
                {
                    log.error(he.getMessage(), he1);
                }
                throw he;
            } 
            finally
            {
                try {
                	HibernateUtil.closeSession();
                    if (session != null && session.isOpen())
                        session.close();
                } catch (HibernateException he)
                {
                    log.error(he.getMessage(), he);
                }
            }
            
            return iResult;
        }
        else
        {
            throw new HibernateException(oMessage.getString("Sesja_jest_null_lub_zamknieta") +"!");
        }
    }
}
