/*
 * Looks up a user's positions and searches users, each method going its own way: a position finder
 * for ids, a Spring-provided QueryExecutor running criteria for symbols and names, a Hibernate
 * session with native SQL for plain search, and a user finder for role-filtered search. Both
 * search methods return maps keyed userid, firstname and lastname, so callers can treat their
 * results alike.
 */
package com.talrarex.api.users;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class UserManager
{

	public static Logger log = Logger.getLogger(UserManager.class);
	
	//zwraca pozycje użytkownika 
	public static ArrayList<String> getAllUserPositionIds(String userId) throws Exception, Exception
	{
		log.trace("************ getAllUserPositionIds(userId="+userId+") ************");
		log.info("Pobieranie identyfikatorow stanowisk uzytkownika o loginie "+userId);			
		PositionFinder pf  = FinderFactory.getPositionFinder();
		pf.findByUserName(userId);
		ArrayList<String> allUserPositionIds = new ArrayList<String>();
		
		// Null entries in the finder's list are skipped and every other position contributes its
		// id as a string, so a user with no positions yields an empty list.
		List<Position> allUserPositionTables = pf.findByUserName(userId);
		for ( Position oneUserPos : allUserPositionTables) 
		{					
			if(oneUserPos == null)
			{
				continue;
			}
			allUserPositionIds.add(oneUserPos.getId().toString());
		}
		
		log.info("Pobrano identyfikatory stanowisk dla uzytkownika "+userId);
		
		return allUserPositionIds;
	}
	
	//Zwraca symbole stanowisk użytkownika
	public static List<String> getAllUserPositionSymbols(String userId) throws Exception, Exception
	{
		DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
		// The alias lets the restriction reach the joined user's userId, and the projection
		// returns only the symbol, one string per matching position.
		dc.createAlias("user", "user");
		dc.add(Restrictions.eq("user.userId", userId));
		dc.setProjection(Projections.property("symbol"));
		
		
		QueryExecutor qu = SpringContext.getBean(QueryExecutor.class);
		List<String> symbols = qu.findByCriteria(dc); 
		return symbols;
	}
	
	//Zwraca nazwy stanowisk użytkownika
	public static List<String> getAllUserPositionNames(String userId) throws Exception, Exception
	{
		DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
		dc.createAlias("user", "user");
		dc.add(Restrictions.eq("user.userId", userId));
		dc.setProjection(Projections.property("name"));
				
		QueryExecutor qu = SpringContext.getBean(QueryExecutor.class);
		List<String> names = qu.findByCriteria(dc); 
		return names;
	}
	
	/**
	* filter - filter użytkowników
	*/
	public static List<Map<String, Object>> getUsers(String filter, int start, int limit) throws Exception 
	{
		log.trace("************ getUsers(filter=" + filter + "," + limit
				+ ") ************");

		Session hs = null;
		Transaction tx = null;

		try {
			List<Map<String, Object>> resultList = null;
			// A null or empty filter becomes a bare % and matches every user; otherwise "kow"
			// becomes "%kow%", a substring match that ilike makes case-insensitive across login,
			// first and last name.
			if (Tools.isNullOrEmpty(filter)) {
				filter = "%";
			} else {
				filter = "%" + filter + "%";
			}

			log.debug("filter: " + filter);

			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();
			String sQuery = "SELECT ut.userid,ut.firstname,ut.lastname FROM usertable ut where ut.userid ilike :filter or ut.firstname ilike :filter or ut.lastname ilike :filter";

			SQLQuery query = hs.createSQLQuery(sQuery);
			query.setParameter("filter", filter);
			query.setFirstResult(start);
			query.setMaxResults(limit);
			log.info("Zapytanie: " + query);
			// Each row becomes a map keyed by its column alias, which gives the keys that
			// getUsersWithRoles builds by hand.
			query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
			resultList = query.list();

			tx.commit();
			return resultList;
		} catch (Exception e) {
			// Rollback happens only if the transaction was started and is still active; the cause
			// is rethrown unchecked, and the finally block closes the session on every path.
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e, e);
			throw new RuntimeException(e);
		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}
	
	/**
	* filter - filter użytkowników
	*/
	public static List<Map<String, Object>> getUsersWithRoles(String filter, List<String> roles, int start, int limit) throws Exception 
	{
		log.trace("************ getUsersWithRole(roles=" + roles + ",filter=" + filter +"," + limit + ") ************");

		try 
		{
			log.debug("Lista ról: " + roles);		
			
			// isBlank also treats a whitespace-only filter as empty, so "  " matches everyone
			// here.
			if (StringUtils.isBlank(filter)) 
			{
				filter = "%";
			} 
			else 
			{
				filter = "%" + filter + "%";
			}
			
			DetachedCriteria dc = DetachedCriteria.forClass(User.class);
			Disjunction or = Restrictions.disjunction();
			
			 // Joining positions and roles can yield one row per matching role; this transformer
			 // collapses them to distinct users, so the paging below counts users, not rows.
			 dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
			 
			or.add(Restrictions.ilike("userName", filter));
			or.add(Restrictions.ilike("firstName", filter));
			or.add(Restrictions.ilike("lastName", filter));
			
			// With a null or empty role list no join is added and only the name filter applies;
			// otherwise a user qualifies when any of its positions carries a role whose roleId is
			// in the list.
			if(roles != null && !roles.isEmpty())
			{
				dc = dc.createAlias("positions", "pos");
				dc.setFetchMode("roles", FetchMode.JOIN);
				dc = dc.createAlias("pos.roles", "roles");
				dc.add(Restrictions.in("roles.roleId",roles));	
			}
			
			dc.add(or);
								
			List<User> users = FinderFactory.getUserFinder().findByCriteria(dc);
			// limit to liczba wyników od pozycji start
			users = users.subList(Math.min(users.size(), start), (int) Math.min((long) users.size(), (long) start + limit));
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			
			for (User user : users) 
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("userid", user.getUserName());
				map.put("firstname", user.getFirstName());
				map.put("lastname", user.getLastName());
				resultList.add(map);
			}
			return resultList;
		} 
		catch (Exception e) 
		{
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}
}
