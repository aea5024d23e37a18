/*
 * Stores and reads Conditions records through Hibernate. addCondition builds a record from four
 * strings and persists it with save. getAllMappings lists every record, and
 * getAllConditionsForName filters the records by condition_name. Each method opens its own session
 * from HibernateUtil, works inside one transaction, rolls back on a HibernateException and closes
 * the session in finally.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ConditionsManager {

	public static Logger log = Logger.getLogger(ConditionsManager.class);

	/**
	 * Any failure from save is logged and wrapped in a RuntimeException, so callers declare no
	 * checked exception.
	 */
	public static void addCondition(String condition_name, String condition_value, String index_name, String index_value) {
		try {
			Conditions cond = new Conditions();
			cond.setCondition_name(condition_name);
			cond.setCondition_value(condition_value);
			cond.setIndex_name(index_name);
			cond.setIndex_value(index_value);

			save(cond);

			log.info("Dodano warunek");
		} 
		catch (Exception e) {

			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Conditions> getAllMappings() throws HibernateException, Exception  
	{
    	List<Conditions> conditions = null;
        Session session = null;
        Transaction transaction = null;
        try 
        {
            session = HibernateUtil.getSession();
            
            // A null or closed session throws before any transaction starts. The catch below then
            // finds transaction null and skips the rollback.
            if (session != null && session.isOpen() )
            {        	        
                transaction = session.beginTransaction();
                // A Criteria with no restrictions returns every Conditions row.
                conditions = (List<Conditions>) session.createCriteria(Conditions.class).list();
                transaction.commit();
            }
        	else throw new HibernateException("Sesja jest null lub zamknieta!");
        } 
        catch (HibernateException e)
        {     	
            try {
                // Rollback runs only if a transaction began and the session is still open. An
                // exception thrown by the rollback replaces the original one.
                if (transaction != null && session.isOpen())
                    transaction.rollback();
            } 
            catch (HibernateException he) {
                throw he;
            }

            throw e;
        }
        catch(Exception e)
        {
        	throw e;
        }
        finally
        {
            try {
                // The session is closed in finally. A HibernateException from close replaces any
                // exception thrown in the try.
                if (session != null && session.isOpen())
                    session.close();
            } 
            catch (HibernateException he) {
                throw he;
            }
        }
        
        return conditions;
    }
	
	@SuppressWarnings("unchecked")
	public static List<Conditions> getAllConditionsForName(String cond_name) throws HibernateException, Exception  
	{
    	List<Conditions> conditions = null;
        Session session = null;
        Transaction transaction = null;
        try 
        {
            session = HibernateUtil.getSession();
            
            if (session != null && session.isOpen() )
            {        	        
                transaction = session.beginTransaction();
                // condition_name is bound as a named parameter, so the name is compared as a value
                // and not placed into the HQL text. The list is empty when nothing matches.
                conditions = session.createQuery("from Conditions where condition_name=:cond_name").setParameter("cond_name", cond_name).list();
                transaction.commit();
            }
        	else throw new HibernateException("Sesja jest null lub zamknieta!");
        } 
        catch (HibernateException e)
        {     	
            try {
                if (transaction != null && session.isOpen())
                    transaction.rollback();
            } 
            catch (HibernateException he) {
                throw he;
            }

            throw e;
        }
        catch(Exception e)
        {
        	throw e;
        }
        finally
        {
            try {
                if (session != null && session.isOpen())
                    session.close();
            } 
            catch (HibernateException he) {
                throw he;
            }
        }
        
        return conditions;
    }
	
 	/**
 	 * Commits only after session.save succeeds. Otherwise the transaction is rolled back and the
 	 * exception propagates through addCondition.
 	 */
 	private static void save(Conditions cond) throws HibernateException, Exception
    {
        Session session = null;
        Transaction transaction = null;
        try 
        {
            session = HibernateUtil.getSession();
            
            if (session != null && session.isOpen() )
            {        	        
                transaction = session.beginTransaction();
                session.save(cond);
                transaction.commit();
            }
        	else throw new HibernateException("Sesja jest null lub zamknieta!");
        } 
        catch (HibernateException e)
        {     	
            try {
                if (transaction != null && session.isOpen())
                    transaction.rollback();
            } 
            catch (HibernateException he) {
                throw he;
            }

            throw e;
        }
        catch(Exception e)
        {
        	throw e;
        }
        finally
        {
            try {
                if (session != null && session.isOpen())
                    session.close();
            } 
            catch (HibernateException he) {
                throw he;
            }
        }
    }
}
