/*
 * Declares the steps an import of the organisational structure goes through: creating groups,
 * users, org units and positions from text fields, linking org units to higher units and director
 * positions, and cleaning.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

public interface ImportStructureMode {

	void importGroup(String name, String desc);
	void importUser(String userName, String firstName, String lastName, String password, String email, String number, String groups, String positions);
	void importOrgUnit(String name, String symbol, String higherOrgUnit, String directorPosition);
	void importPosition(String name, String symbol, String higherPosition, String orgUnit, String roles);
	void clean();
	void importOrgUnitAssotiations(String symbol, String higherOrgUnit, String directorPosition);
}
