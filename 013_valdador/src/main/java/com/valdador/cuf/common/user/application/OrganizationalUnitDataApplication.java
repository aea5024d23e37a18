/*
 * Reads data about one organizational unit, identified by its symbol, and stores it into workflow
 * variables. Each entry of the data parameter names an OUDataType, and the variable at the same
 * index receives the result. getValue queries the user and organizational-unit finders for that
 * kind of data. Multi-valued results become a string array when the target variable is an array
 * and a semicolon-joined string otherwise, while single-valued kinds refuse array targets through
 * checkArray.
 */
package com.valdador.cuf.common.user.application;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

@Application
public class OrganizationalUnitDataApplication {

	/**
	 * Entries of the data parameter are matched to these constants without regard to case, because
	 * getValue upper-cases them first.
	 */
	public static enum OUDataType {
		USERS, NAME, HIGHEROUSYMBOL, SUBOUSYMBOL, SUBUSERS, ALLUSERS
	};

	private static Logger log = Logger.getLogger(OrganizationalUnitDataApplication.class);

	@Autowired
	private UserFinder userFinder;

	@Autowired
	private OrganizationalUnitFinder ouFinder;

	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder.id("organizational-unit-data")
				.name("application.organizational-unit-data.name")
				.description("application.organizational-unit-data.desc")
				.category(Categories.USER)
				.icon(SilkIconPack.USER)

				.parameter()
				.id("symbol")
				.name("application.organizational-unit-data.symbol.name")
				.type(Types.STRING)
				.create()

				.parameter()
				.id("data")
				.name("application.organizational-unit-data.data.name")
				.description("application.organizational-unit-data.data.desc")
				.type(Types.STRING_ARRAY)
				.create()

				.parameter()
				.id("variablesToSave")
				.name("application.organizational-unit-data.variables-to-save.name")
				.description("application.organizational-unit-data.variables-to-save.desc")
				.type(Types.VARIABLE_ARRAY)
				.create();
	}

	/**
	 * Iteration follows data.length, so variablesToSave must be at least as long. An
	 * IllegalArgumentException, from an unknown data name or an array target for a single value,
	 * is logged and rethrown, which ends the run. A NullPointerException is only logged, so that
	 * variable stays unset and the loop goes on.
	 */
	public void execute(ApplicationContext context, ActivityContextMap activityContextMap, 
			@Param String symbol, @Param String[] data, @Param Variable[] variablesToSave, 
			Translator translator) throws IllegalArgumentException {
		log.trace("*** OrganizationalUnitData application ***");
		
		for (int i = 0; i < data.length; i++) {			
			try {
				Object value = getValue(symbol, data[i], variablesToSave[i].isArray());
				variablesToSave[i].setValue(value);
				
			} catch (IllegalArgumentException e) {
				log.error(e.getMessage(), e);
				throw e;
			} catch (NullPointerException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	private Object getValue(String symbol, String dataType, boolean isArray) {
		// An unrecognised name makes valueOf throw IllegalArgumentException, and a null entry
		// causes a NullPointerException, which execute swallows.
		OUDataType ouDataType = OUDataType.valueOf(dataType.toUpperCase());
		switch (ouDataType) {
		// Only direct members of the unit are listed, in the finder's order, with duplicates kept
		// because a List is used. For example, users "a" and "b" give "a;b" for a plain variable
		// and {"a", "b"} for an array variable.
		case USERS:
			
			List<User> usersList = userFinder.findByOU(symbol);
			List<String> usersNames = new ArrayList<String>(); 
			
			for (User user: usersList)
			{
				usersNames.add(user.getUserName());
			}
			
			if (isArray) {
				return usersNames.toArray(new String[usersNames.size()]);
			}
				
			return StringUtils.collectionToDelimitedString(usersNames, ";");
				
			
			
		// NAME and HIGHEROUSYMBOL return one string, so they reject array targets before any
		// lookup.
		case NAME:
			checkArray(isArray);
			return ouFinder.findBySymbol(symbol).getName();
		case HIGHEROUSYMBOL:
			checkArray(isArray);
			OrganizationalUnit ou = ouFinder.findBySymbol(symbol, "higherOrganizationalUnit");
			OrganizationalUnit higherOu = ou.getHigherOrganizationalUnit();
			if (higherOu != null) {
				return higherOu.getSymbol();
			}
			
			// A unit without a higher unit stores null into the variable.
			return null;
		// Only the direct sub-units are read, not deeper levels. The HashSet removes duplicates,
		// and the joined string or array has no fixed order.
		case SUBOUSYMBOL:
			OrganizationalUnit ouWithSub = ouFinder.findBySymbol(symbol, "subOus");
			Set<OrganizationalUnit> subOu = ouWithSub.getSubOus();
			Set<String> subOuSymbols = new HashSet<String>();
			for (OrganizationalUnit sub: subOu)
			{
				subOuSymbols.add(sub.getSymbol());
			}
			
			if (isArray) {
				return subOuSymbols.toArray(new String[subOuSymbols.size()]);
			}
				
			return StringUtils.collectionToDelimitedString(subOuSymbols, ";");
			
		// Collects users of the direct sub-units only, excluding the unit's own members, with one
		// finder call per sub-unit.
		case SUBUSERS:
			OrganizationalUnit subUsers = ouFinder.findBySymbol(symbol, "subOus");
			
			Set<OrganizationalUnit> usersSubOu = subUsers.getSubOus();
			Set<String> subUsersNames = new HashSet<String>();
			
			for(OrganizationalUnit sub: usersSubOu)
			{
				List<User> subUsersList = userFinder.findByOU(sub.getSymbol());
				
				for (User u: subUsersList)
				{
					subUsersNames.add(u.getUserName());
				}
			}
			if (isArray) {
				return subUsersNames.toArray(new String[subUsersNames.size()]);
			}
				
			return StringUtils.collectionToDelimitedString(subUsersNames, ";");
			
		// Union of the SUBUSERS names and the unit's own members, with duplicates removed. For
		// example, unit members {a, b} and sub-unit members {b, c} give three names in no fixed
		// order.
		case ALLUSERS:
			OrganizationalUnit subUsers2 = ouFinder.findBySymbol(symbol, "subOus");
			
			Set<OrganizationalUnit> usersSubOu2 = subUsers2.getSubOus();
			Set<String> allUsersNames = new HashSet<String>();
			
			for(OrganizationalUnit sub: usersSubOu2)
			{
				List<User> subUsersList = userFinder.findByOU(sub.getSymbol());
				
				for (User u: subUsersList)
				{
					allUsersNames.add(u.getUserName());
				}
			}
			// usersList was declared in the USERS case. Switch cases share one scope, so it is
			// reused here by assignment.
			usersList = userFinder.findByOU(symbol);
			
			for (User user: usersList)
			{
				allUsersNames.add(user.getUserName());
			}
			if (isArray) {
				return allUsersNames.toArray(new String[allUsersNames.size()]);
			}
				
			return StringUtils.collectionToDelimitedString(allUsersNames, ";");
			
		default:
			throw new IllegalArgumentException("Invalid application parameter 'data'");
		}
	}

	/**
	 * Guards the single-valued kinds, and the resulting IllegalArgumentException is rethrown by
	 * execute.
	 */
	private void checkArray(boolean isArray) {
		if (isArray) {
			throw new IllegalArgumentException("Invalid type - cannot save to array variable");
		}
	}

}
