/*
 * Defines one import strategy: StructureImporter calls buildUser once for each block of rows that
 * share a userName, then calls removeUnusedElements once after all rows. The other methods are the
 * create, update and assign steps that the implementations here call from inside buildUser.
 */
package com.valdador.cuf.plannedtask.administration.helper;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.List;
import java.util.Map;

public interface ImportStructureMode {

	User createUser(User user, List<UserGroup> groups)
			throws UserAlreadyExistException, GroupNotFoundException;

	void changePassword(User user, String password);

	void assignPositionToUser(User user, List<Position> positions);

	void updatePosition(Position p1);

	void addRoles(Position p, List<Role> roles);

	User updateUser(User user, Map<String, String> row, List<UserGroup> groups)
			throws UserNotFoundException, GroupNotFoundException;

	OrganizationalUnit createOrganizationalUnit(String name, String symbol);
	Position createPosition(String name, String symbol);
	UserGroup createGroup(String groupName) throws GroupAlreadyExistException;
	/**
	 * i is the index of the block's first row in the sorted list; a non-null result makes the
	 * importer skip the block's other rows.
	 */
	User buildUser(Map<String, String> row, int i,
			List<Map<String, String>> structure) throws UserNotFoundException,
			GroupNotFoundException, UserAlreadyExistException,
			GroupAlreadyExistException;
	/**
	 * Runs once, after every row has been read.
	 */
	void removeUnusedElements() throws GroupNotFoundException;
}
