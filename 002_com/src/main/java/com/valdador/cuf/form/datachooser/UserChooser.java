/*
 * Serves a user picker. It counts users matching criteria built from the form criteria and custom
 * keys, and fetches one page of them. Each user is flattened into a map of string fields. The
 * paged path runs the user query with optional sorting and wraps each user. When the criteria ask
 * for it, organizational units and superiors are attached before conversion, with one lookup per
 * user. The count and the page each build a fresh UserCriteria from the two maps they receive, so
 * they agree only when the caller passes the same maps to both.
 */
package com.valdador.cuf.form.datachooser;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.form.datachooser.StandardDataChooser;
import com.valdador.cuf.form.datachooser.definition.UserChooserDef;
import com.valdador.cuf.form.datachooser.internal.UserCriteria;
import com.valdador.cuf.form.datachooser.internal.UserObjDef;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@StandardDataChooser(conf = UserChooserDef.class)
public class UserChooser implements DataChooser{

	private static final Logger log = LoggerFactory.getLogger(UserChooser.class);
	
	/**
	 * Counts with criteria built without sorters; the finder's count is cast to int.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria,Map<String, String> mCustomKeys) {	
		UserCriteria uc = new UserCriteria(mCriteria, mCustomKeys);
		return (int)FinderFactory.getUserFinder().count(uc.buildCriteria());
	}

	/**
	 * The map keys match the var ids declared in UserChooserDef, plus number, which is not
	 * declared there.
	 */
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		List<UserObjDef> users = findUsers(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
		List<Map<String, String>> convertedUsers = convertUsers(users);
		
		return convertedUsers;
	}
	
	/**
	 * The orgUnit key and the two superiors keys are written only when the matching list on the
	 * wrapper is non-null.
	 */
	private List<Map<String, String>> convertUsers(List<UserObjDef> users) {
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		
		for(UserObjDef user : users) {
			Map<String, String> map = new HashMap<String, String>();
			
			User u = user.getUser();
			map.put("userName", u.getUserName());
			map.put("firstName", u.getFirstName());
			map.put("lastName", u.getLastName());
			// trimToEmpty turns a null full name into an empty string, while the other name fields
			// are copied as they are.
			map.put("fullName", StringUtils.trimToEmpty(u.getFullName()));
			map.put("reverseName", reverseName(u));
			
			map.put("email", u.getEmail());
			map.put("number", u.getNumber());
			if(user.getOus() != null) {
				map.put("orgUnit", toString(user.getOus()));
			}
			if(user.getSuperiors() != null) {
				addSuperiors(map, user.getSuperiors());
			}
			
			list.add(map); 
		}
		
		return list;
	}
	
	/**
	 * Last name first, separated by a space. For example, last "Nowak" with first name null gives
	 * "Nowak " and then "Nowak" after the outer trim; both null give "".
	 */
	private String reverseName(User u) {
		String s = StringUtils.trimToEmpty(u.getLastName()) + " " + 
				StringUtils.trimToEmpty(u.getFirstName());
		return StringUtils.trimToEmpty(s);
	}
	
	/**
	 * Logins are joined with ";" and display names with ",". For example, users a and b named Ann
	 * and Bob give "a;b" and "Ann,Bob". An empty list still writes both keys as "".
	 */
	private void addSuperiors(Map<String, String> map, List<User> superiors) {
		StringBuilder logins = new StringBuilder();
		StringBuilder names = new StringBuilder();
		
		for(User user : superiors) {
			logins.append(user.getUserName());
			logins.append(";");
			names.append(StringUtils.trimToEmpty(user.getFullName()));
			names.append(",");
		}
		
		// Drops the trailing separator added by the last loop pass.
		if(logins.length() > 0) {
			logins.setLength(logins.length()-1);
		}
		if(names.length() > 0) {
			names.setLength(names.length()-1);
		}
		
		map.put("superiors", logins.toString());
		map.put("superiorsNames", names.toString());
	}
	
	/**
	 * Joins unit names with commas, with no trailing comma, and returns "" for null or empty
	 * input.
	 */
	private String toString(List<OrganizationalUnit> ous) {
		if(ous == null) return "";
		
		StringBuilder sb = new StringBuilder();
		for(OrganizationalUnit ou : ous) {
			sb.append(ou.getName());
			sb.append(",");
		}
		if(sb.length() > 0) {
			// - usunąć ostatni przecinek
			sb.setLength(sb.length()-1);
		}
		
		return sb.toString();
	}
	
	private List<UserObjDef> findUsers(int start, int limit, 
			String orderProperty, String orderDir, 
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		UserCriteria uc = new UserCriteria(mCriteria, mCustomKeys);
		// Sorting is applied only to the paged query; the count query leaves it out.
		DetachedCriteria dc = uc.buildCriteria(buildSort(orderProperty, orderDir));
		
		// start and limit are passed to the finder unchanged as the page window.
		List<User> users = FinderFactory.getUserFinder().findByCriteria(dc, start, limit);
		List<UserObjDef> us = toUserObjDef(users);
		// Units and superiors are attached only after the page is fetched, so the per-user lookups
		// cover just the rows on this page.
		attachOu(us, uc);
		attachSuperiors(us, uc);
		
		return us;
	}
	
	/**
	 * A blank property or direction gives an empty list, which means no ordering. The direction is
	 * upper-cased before SortDirection.valueOf, so "asc" works, and an unknown value throws
	 * IllegalArgumentException.
	 */
	private List<Sorter> buildSort(String orderProperty, String orderDir) {
		List<Sorter> sorters = new ArrayList<Sorter>();
		if(StringUtils.isNotBlank(orderProperty) && StringUtils.isNotBlank(orderDir)) {
			// fullName and reverseName are built in convertUsers, so sorting on them goes through
			// the name columns instead. fullName sorts by first then last name; reverseName sorts
			// by last then first.
			if(!"fullName".equals(orderProperty) && !"reverseName".equals(orderProperty)) {
				sorters.add(new Sorter(orderProperty, SortDirection.valueOf(orderDir.toUpperCase())));
			} else {
				Sorter firstNameSorter = new Sorter("firstName", SortDirection.valueOf(orderDir.toUpperCase()));
				Sorter lastNameSorter = new Sorter("lastName", SortDirection.valueOf(orderDir.toUpperCase()));
				
				if("fullName".equals(orderProperty)) {
					sorters.add(firstNameSorter);
					sorters.add(lastNameSorter);
				} else {
					sorters.add(lastNameSorter);
					sorters.add(firstNameSorter);
				}
			}			
		}
		
		return sorters;
	}
	
	private List<UserObjDef> toUserObjDef(List<User> users) {
		List<UserObjDef> list = new ArrayList<UserObjDef>();
		for(User user : users) {
			list.add(new UserObjDef(user));
		}
		
		return list;
	}
	
	/**
	 * Skipped unless the criteria request org units; otherwise the finder is queried once per user
	 * on the page.
	 */
	private void attachOu(List<UserObjDef> users, UserCriteria uc) {
		if(!uc.isJoinOrgUnits()) {
			return;
		}
		
		for(UserObjDef userObjDef : users) {
			String userName = userObjDef.getUser().getUserName();
			List<OrganizationalUnit> ous = 
					FinderFactory.getOrganizationalUnitFinder().findByUserName(userName, new String[0]);
			log.info("Znaleziono " + ous.size() + " jednostek dla u\u017cytkownika: " + userName);
			userObjDef.setOus(ous);
		}
	}
	
	/**
	 * Skipped unless the criteria request superiors; otherwise the user helper is called once per
	 * user on the page.
	 */
	private void attachSuperiors(List<UserObjDef> users, UserCriteria uc) {
		if(!uc.isJoinSuperiors()) {
			return;
		}
		
		for(UserObjDef userObjDef : users) {
			String userName = userObjDef.getUser().getUserName();
			List<User> superiors = CUFFactory.getUserHelper().findSuperiors(userName);
			log.info("Znaleziono " + superiors.size() + " prze\u0142o\u017conych dla u\u017cytkownika: " + userName);
			userObjDef.setSuperiors(superiors);
		}
	}
}
