/*
 * Adds what is missing and keeps what exists. Each import method first looks the item up and calls
 * the inherited create method only when nothing is found. The bean is prototype-scoped, so each
 * instance starts with an empty set of created units.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Adds only what the system lacks: existing groups, users, units and positions are left as they
 * are, units get their associations only when created in this run, and nothing is deleted.
 */
@Component("importOrgStructureAppendMode")
@Scope("prototype")
public class AppendMode extends StandardMode {

	/**
	 * Holds the symbols of units created by this instance; units that already existed are never
	 * re-linked.
	 */
	private final Set<String> createdOus = new HashSet<>();

	@Override
	public void importGroup(String name, String desc) {
		if (userService.getGroup(name) == null) {
			createGroup(name, desc);
		}
	}

	@Override
	public void importUser(String userName, String firstName, String lastName, String password, String email, String number,
			String groups, String positions) {
		if (userService.getUser(userName) == null) {
			createUser(userName, firstName, lastName, password, email, number, groups, positions);
		}
	}

	@Override
	public void importOrgUnit(String name, String symbol, String higherOrgUnit, String directorPosition) {
		// A unit is looked up by symbol, so an existing one keeps its name, parent and director.
		if (ouFinder.findBySymbol(symbol) == null) {
			createOrgUnit(name, symbol, higherOrgUnit, directorPosition);
			createdOus.add(symbol);
		}
	}

	@Override
	public void importPosition(String name, String symbol, String higherPosition, String orgUnit, String roles) {
		if (positionFinder.findBySymbol(symbol) == null) {
			createPosition(name, symbol, higherPosition, orgUnit, roles);
		}
	}

	@Override
	public void importOrgUnitAssotiations(String symbol, String higherOrgUnit, String directorPosition) {
		// Associations are set only if importOrgUnit created a unit with the same symbol earlier
		// on this instance.
		if (createdOus.contains(symbol)) {
			super.importOrgUnitAssotiations(symbol, higherOrgUnit, directorPosition);
		}
	}
}
