/*
 * Workflow application that reads facts about an organizational unit, identified by symbol, and
 * writes them into process variables. The data array names what to fetch and variablesToSave gives
 * the target variable at the same index; execute walks the pairs, and getValue turns each name,
 * via OUDataType, into a lookup through OrganizationalUnitFinder and UserFinder. List-like results
 * become a String array when the target variable is an array and a semicolon-joined string
 * otherwise, while single-value results refuse array targets through checkArray.
 */
package com.valdador.cuf.common.user.application;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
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
	 * Names accepted in the data parameter; getValue upper-cases the input before valueOf, so
	 * "users" and "Users" both select USERS.
	 */
	public enum OUDataType {
		USERS,
		NAME,
		HIGHEROUSYMBOL,
		SUBOUSYMBOL,
		SUBUSERS,
		ALLUSERS,
		DIRECTORPOSITIONSYMBOL,
		DIRECTORPOSITIONNAME
	}	

	private static Logger log = Logger.getLogger(OrganizationalUnitDataApplication.class);
	
	@Autowired
	private UserFinder userFinder;
	
	@Autowired
	private OrganizationalUnitFinder ouFinder;
	
	@Define
	public void definition(ApplicationDefinitionBuilder builder){
		builder
			.id("organizational-unit-data")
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
	
	public void execute(ApplicationContext context, ActivityContextMap activityContextMap, @Param String symbol, 
			@Param String[] data, @Param Variable[] variablesToSave, Translator translator) throws IllegalArgumentException {
		
		log.trace("*** OrganizationalUnitData application ***");
		
		// data and variablesToSave are paired by index, so variablesToSave needs at least as many
		// entries as data.
		for (int i = 0; i < data.length; i++){
			try {
				Object value = getValue(symbol, data[i], variablesToSave[i].isArray());
				variablesToSave[i].setValue(value);
			} catch (IllegalArgumentException e){
				log.error(e.getMessage(), e);
				throw e;
			} catch(NullPointerException e){ 
				log.error(e.getMessage(),e);
			}
		}
	}
	
	private Object getValue(String symbol, String dataType, boolean isArray){ 
		Object value = null;
		OUDataType ouDataType = OUDataType.valueOf(dataType.toUpperCase());
		switch(ouDataType){
			case USERS:
				List<User> userList = userFinder.findByOU(symbol);
				List<String> userNames = new ArrayList<String>();
				for (User user : userList) {
					userNames.add(user.getUserName());
				}
				// For a unit with users u1 and u2, an array target receives {"u1","u2"} and a
				// plain target receives "u1;u2"; a unit with no users gives an empty array or an
				// empty string.
				if (isArray){
					value = userNames.toArray(new String[userNames.size()]);
				} else {
					value = StringUtils.collectionToDelimitedString(userNames, ";");
				}
				break;
			case NAME:
				checkArray(isArray);
				OrganizationalUnit ou = ouFinder.findBySymbol(symbol);
				value = ou.getName();
				break;
			case HIGHEROUSYMBOL:
				checkArray(isArray);
				ou = ouFinder.findBySymbol(symbol, "higherOrganizationalUnit");
				OrganizationalUnit higherOu = ou.getHigherOrganizationalUnit();
				// A unit without a higher unit yields null, which is written to the variable as
				// is.
				if (higherOu != null){
					value = higherOu.getSymbol();
				} else {
					value = null;
				}
				break;
			case SUBOUSYMBOL:
				ou = ouFinder.findBySymbol(symbol, "subOus");
				Set<OrganizationalUnit> subOu = ou.getSubOus();
				List<String> subOuSymbols = new ArrayList<String>();
				// Only the direct sub-units of the unit are read; their own sub-units are not
				// descended into.
				for (OrganizationalUnit unit : subOu) {
					subOuSymbols.add(unit.getSymbol());
				}
				if (isArray){
					value = subOuSymbols.toArray(new String[subOuSymbols.size()]);
				} else {
					value = StringUtils.collectionToDelimitedString(subOuSymbols, ";");
				}
				break;
			case SUBUSERS:
				ou = ouFinder.findBySymbol(symbol, "subOus");
				Set<OrganizationalUnit> usersSubOu = ou.getSubOus();
				// A HashSet drops a user listed in more than one sub-unit, so each name appears
				// once, but the order of the result is not defined.
				Set<String> subUsersNames = new HashSet<String>();
				for (OrganizationalUnit unit : usersSubOu) {
					List<User> subUsers = userFinder.findByOU(unit.getSymbol());
					for (User subUser : subUsers) {
						subUsersNames.add(subUser.getUserName());						
					}
				}
				if (isArray){
					value = subUsersNames.toArray(new String[subUsersNames.size()]);
				} else {
					value = StringUtils.collectionToDelimitedString(subUsersNames, ";");
				}
				break;
			case ALLUSERS:
				ou = ouFinder.findBySymbol(symbol, "subOus");
				Set<OrganizationalUnit> usersSubOu2 = ou.getSubOus();
				Set<String> allUsersNames = new HashSet<String>();
				for (OrganizationalUnit unit : usersSubOu2) {
					List<User> subUsers = userFinder.findByOU(unit.getSymbol());
					for (User subUser : subUsers) {
						allUsersNames.add(subUser.getUserName());						
					}
				}
				// ALLUSERS adds the unit's own users to those of its direct sub-units; the set
				// again removes duplicates.
				List<User> usersList2 = userFinder.findByOU(symbol);
				for (User user : usersList2) {
					allUsersNames.add(user.getUserName());
				}
				if (isArray){
					value = allUsersNames.toArray(new String[allUsersNames.size()]);
				} else {
					value = StringUtils.collectionToDelimitedString(allUsersNames, ";");
				}
				break;
			case DIRECTORPOSITIONNAME:
				checkArray(isArray);
				// Only the first entry of a semicolon list is used, so "A;B" looks up the director
				// position of unit A.
				String[] symbols = symbol.split(";"); 
				OrganizationalUnit ouDP = ouFinder.findBySymbol(symbols[0], "directorPosition");				
				Position dirPos = ouDP.getDirectorPosition();
				if (dirPos != null){
					value = dirPos.getName();
				} else {
					value = null;
				}
				break;
			case DIRECTORPOSITIONSYMBOL:
				checkArray(isArray);
				String[] symbolsDPS = symbol.split(";"); 
				OrganizationalUnit ouDPS = ouFinder.findBySymbol(symbolsDPS[0], "directorPosition");				
				Position dirPosS = ouDPS.getDirectorPosition();
				if (dirPosS != null){
					value = dirPosS.getSymbol();
				} else {
					value = null;
				}
				break;
			default:
				throw new IllegalArgumentException("Invalid application parameter 'data'");
		}
		return value;
	}
	
	/**
	 * Guards results that are a single value: an array target variable cannot hold them, so it is
	 * rejected with IllegalArgumentException, which execute rethrows.
	 */
	private void checkArray(boolean isArray){
		if (isArray){
			throw new IllegalArgumentException("Invalid type - cannot save to array variable");
		}
	}
}
