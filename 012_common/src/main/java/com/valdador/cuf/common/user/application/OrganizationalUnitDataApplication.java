/*
 * Declares a workflow application that reads data about an organizational unit, given by symbol,
 * and writes each requested item into a matching process variable. `execute` first checks that the
 * unit exists. It then walks the `data` array and, for each entry, calls `getValue` with the
 * target variable's `isArray()` flag and stores the result in the variable at the same index.
 * `getValue` maps the entry onto `OUDataType` and queries the two injected finders. Multi-valued
 * results become a `String[]` for array variables, or a ";"-joined string otherwise.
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
	 * Kinds of data that `getValue` can return. Names in `data` are matched after upper-casing, so
	 * "subUsers" selects `SUBUSERS`.
	 */
	public enum OUDataType {
		USERS, NAME, HIGHEROUSYMBOL, SUBOUSYMBOL, SUBUSERS, ALLUSERS
	}
	
	private static Logger log = Logger.getLogger(OrganizationalUnitDataApplication.class);
	
    /**
     * Looks up users belonging to a unit symbol, for the USERS, SUBUSERS and ALLUSERS kinds.
     */
    @Autowired
	private  UserFinder userFinder;
    
	/**
	 * Resolves units by symbol. `execute` uses it for the existence check, and `getValue` uses it
	 * again for each entry.
	 */
	@Autowired
	private  OrganizationalUnitFinder ouFinder;
	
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
	
	
    /**
     * `data` and `variablesToSave` are paired by index, so `variablesToSave` needs at least as
     * many entries as `data`. Variables beyond the length of `data` are left untouched.
     */
    public void execute(
    		ApplicationContext context,
    		ActivityContextMap activityContextMap,
    		@Param String symbol,
    		@Param String[] data,
    		@Param Variable[] variablesToSave, 
            Translator translator) throws IllegalArgumentException {
		
    	log.trace("*** "+"OrganizationalUnitData application"+" ***");
				
		// The unit lookup runs before any variable is written, so an unknown symbol fails the
		// whole call without changing any variable.
		OrganizationalUnit ou = ouFinder.findBySymbol(symbol);
		if (ou == null) {
			log.error("No organizational unit with given symbol found");
			throw new IllegalArgumentException("No organizational unit with given symbol found");
		}
    	
		// Entries are processed in order. If a later entry throws, the variables already set for
		// earlier entries keep their new values.
		for(int i=0; i < data.length; i++) {
			try {
				variablesToSave[i].setValue(getValue(symbol, data[i], variablesToSave[i].isArray()));
			}
			catch (IllegalArgumentException e){
				log.error(e.getMessage(), e);
				throw e;
			}
		}
    }
    
    private Object getValue(
    		String symbol, 
    		String dataType, 
    		boolean isArray) {
    	// `valueOf` needs an exact constant name after upper-casing. For example, "allusers"
    	// becomes `ALLUSERS`, while "all users" throws.
    	OUDataType ouDataType = OUDataType.valueOf(dataType.toUpperCase());	
		switch (ouDataType) {
    	
    		// Only users found directly for this unit's symbol are returned. With users "anna" and
    		// "bob", an array target gets {"anna","bob"} and a scalar target gets "anna;bob". An
    		// empty list gives an empty array or an empty string.
    		case USERS:
				List<User> usersList = userFinder.findByOU(symbol);
				List<String> usersNames = new ArrayList<String>();
				for (User user : usersList) {
					usersNames.add(user.getUserName());
				}
				if (isArray) {
					return usersNames.toArray(new String[usersNames.size()]);
				}
				return StringUtils.collectionToDelimitedString(usersNames, ";");
				
    		// A unit has a single name, so this kind rejects array targets through `checkArray`.
    		case NAME:
    			this.checkArray(isArray);
				return ouFinder.findBySymbol(symbol).getName();
				
			// Also scalar-only. A unit with no higher unit yields null, and null is what gets
			// stored in the variable.
			case HIGHEROUSYMBOL:
				this.checkArray(isArray);
				OrganizationalUnit ou = ouFinder.findBySymbol(symbol, "higherOrganizationalUnit");
				OrganizationalUnit higherOu = ou.getHigherOrganizationalUnit();
				if (higherOu != null) {
					return higherOu.getSymbol();
				}
				return null;
				
    		// Collects the symbols of the units in `getSubOus()`. No `checkArray` call is made, so
    		// both array and scalar targets are accepted. The order follows the iteration order of
    		// the returned set.
    		case SUBOUSYMBOL:
				OrganizationalUnit ouWithSub = ouFinder.findBySymbol(symbol, "subOus"); 
				Set<OrganizationalUnit> subOu = ouWithSub.getSubOus();
				List<String> subOuSymbols = new ArrayList<String>();
				for (OrganizationalUnit subUnit : subOu) {
					subOuSymbols.add(subUnit.getSymbol());
				}
				if (isArray) {
					return subOuSymbols.toArray(new String[subOuSymbols.size()]);
				}
				return StringUtils.collectionToDelimitedString(subOuSymbols, ";");
				
			// Gathers users of the sub units but not of the unit itself. The HashSet drops
			// duplicates, so a user in two sub units appears once. The output order is not fixed.
			case SUBUSERS:
				OrganizationalUnit subUsers = ouFinder.findBySymbol(symbol, "subOus");
				Set<OrganizationalUnit> usersSubOu = subUsers.getSubOus();
				Set<String> subUsersNames = new HashSet<String>();
				for(OrganizationalUnit unit: usersSubOu) {
					List<User> subUsersList = userFinder.findByOU(unit.getSymbol());
					for(User subUser: subUsersList) {
						subUsersNames.add(subUser.getUserName());
					}
				}
				if (isArray) {
					return subUsersNames.toArray(new String[subUsersNames.size()]);
				}
				return StringUtils.collectionToDelimitedString(subUsersNames, ";");
				
			// The union of users in the sub units and users of the unit itself. For example,
			// sub-unit users {a, b} and own users {b, c} produce the three names a, b and c, in no
			// fixed order.
			case ALLUSERS:
				OrganizationalUnit subUsers2 = ouFinder.findBySymbol(symbol, "subOus");
				Set<OrganizationalUnit> usersSubOu2 = subUsers2.getSubOus();
				Set<String> allUsersNames = new HashSet<String>();
				for(OrganizationalUnit unit2: usersSubOu2) {
					List<User> subUsersList2 = userFinder.findByOU(unit2.getSymbol());
					for(User subUser2: subUsersList2) {
						allUsersNames.add(subUser2.getUserName());
					}
				}
				List<User> usersList2 = userFinder.findByOU(symbol);
				for (User user2 : usersList2) {
					allUsersNames.add(user2.getUserName());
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
     * Guard for the kinds that produce a single value. It throws the `IllegalArgumentException`
     * that `execute` logs and rethrows.
     */
    private void checkArray(boolean isArray) {
		if (isArray) {
			throw new IllegalArgumentException("Invalid type - cannot save to array variable");
		}
    }
	
}
