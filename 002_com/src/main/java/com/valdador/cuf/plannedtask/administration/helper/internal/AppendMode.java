package com.valdador.cuf.plannedtask.administration.helper.internal;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Adds only missing elements: existing users, units and positions are left untouched and nothing
 * is deleted.
 */
@Component("importStructureAppendMode")
@Scope("prototype")
public class AppendMode extends StandardMode {
	
	@Autowired
	private StructureService ss;
	
	@Autowired
	private UserService us;

	@Override
	public User buildUser(Map<String, String> row, int i, List<Map<String, String>> structure) throws UserNotFoundException, 
	GroupNotFoundException, UserAlreadyExistException, GroupAlreadyExistException {
		// Returning null for an existing user makes the importer advance one row at a time through
		// that user's block.
		if(!userExist(row.get("userName"))) {
			return super.buildUser(row, i, structure);
		} else {
			return null;
		}
	}
	
	@Override
	public User updateUser(User user, Map<String, String> data, List<UserGroup> groups) throws UserNotFoundException, GroupNotFoundException {
		return user;
	}
	
	@Override
	public void updatePosition(Position position) {
		//do nothing
	}
	
	@Override
	OrganizationalUnit buildOu(Map<String, String> map) {
		String ouSym = map.get("organizationalUnitSymbol");
		// An existing unit is reused as is, so the position built next is placed in it.
		OrganizationalUnit existing = ouFinder.findBySymbol(ouSym);
		if (existing == null) {
			return super.buildOu(map);
		} else {
			return existing;
		}
	}

	@Override
	Position buildPosition(Map<String, String> map, OrganizationalUnit ou) {
		String posSym = map.get("positionSymbol");
		// An existing position is returned as is: it is assigned to the user, and addRoles does nothing here.
		Position existing = positionFinder.findBySymbol(posSym);
		if (existing == null) {
			// updatePosition does nothing here, so the new position is saved with its unit at once.
			Position p = super.buildPosition(map, ou);
			ss.updatePosition(p);
			return p;
		} else {
			return existing;
		}
	}

	@Override
	public void addRoles(Position position, List<Role> roles) {
		// overwriting with empty method
	}

	
	private boolean userExist(String userName) {
		if(userService.getUser(userName) != null)
			return true;
		return false;
	}
}
