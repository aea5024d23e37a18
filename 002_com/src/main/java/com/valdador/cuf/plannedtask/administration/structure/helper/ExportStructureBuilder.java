/*
 * Reads every user, position, organizational unit and user group through its finder, sorted by one
 * property. Each entity becomes a LinkedHashMap row whose insertion order fixes the column order
 * of the export. The four builders share no state and may be called in any order. The class-level
 * read-only transaction wraps each public call, so the group, position and role collections
 * reached through the entities are read in the same transaction as the finder query.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the current structure as rows keyed like the import's column mappings (UserMappings,
 * PositionMappings, OrgUnitMappings, GroupMappings); lists are ";"-joined, references are symbols
 * and roles are written as packageId:processDefId:roleId (packageId:roleId for package roles).
 */
@Component
@Transactional(readOnly = true)
public class ExportStructureBuilder {

	@Autowired
	private UserFinder userFinder;
	@Autowired
	private PositionFinder positionFinder;
	@Autowired
	private OrganizationalUnitFinder ouFinder;
	@Autowired
	private UserGroupFinder groupFinder;

	public List<Map<String, Object>> buildUsersMap() {
		List<Map<String, Object>> rows = new ArrayList<>();
		// Users come sorted by userName ascending, so repeated exports list them in the same
		// order.
		for (User user : userFinder.findByCriteria(DetachedCriteria.forClass(User.class).addOrder(Order.asc("userName")))) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("userName", user.getUserName());
			row.put("firstName", user.getFirstName());
			row.put("lastName", user.getLastName());
			row.put("email", user.getEmail());
			row.put("number", user.getNumber());
			// Group names are joined with ";", so groups Admins and Staff give "Admins;Staff", and
			// a user without groups gets an empty text rather than null.
			StringJoiner groups = new StringJoiner(";");
			for (UserGroup group : user.getGroups()) {
				groups.add(group.getName());
			}
			row.put("groups", groups.toString());
			// Positions are written by their symbol, not their name, and joined the same way.
			StringJoiner positions = new StringJoiner(";");
			for (Position position : user.getPositions()) {
				positions.add(position.getSymbol());
			}
			row.put("positions", positions.toString());
			rows.add(row);
		}
		return rows;
	}

	public List<Map<String, Object>> buildPositionsMap() {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Position position : positionFinder.findByCriteria(DetachedCriteria.forClass(Position.class).addOrder(Order.asc("symbol")))) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("name", position.getName());
			row.put("symbol", position.getSymbol());
			// A position without a higher position or unit gets null in that column rather than an
			// empty text.
			row.put("higherPosition", position.getHigherPosition() == null ? null : position.getHigherPosition().getSymbol());
			row.put("orgUnit", position.getOrganizationalUnit() == null ? null : position.getOrganizationalUnit().getSymbol());
			StringJoiner roles = new StringJoiner(";");
			for (Role role : position.getRoles()) {
				// The process part is added only when processDefId is not null: package p1,
				// process proc and role r give "p1:proc:r", and without a process the role gives
				// "p1:r".
				roles.add(role.getPackageId() + (role.getProcessDefId() == null ? "" : ":" + role.getProcessDefId()) + ":" + role.getRoleId());
			}
			row.put("roles", roles.toString());
			rows.add(row);
		}
		return rows;
	}

	public List<Map<String, Object>> buildOrgUnitsMap() {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (OrganizationalUnit ou : ouFinder.findByCriteria(DetachedCriteria.forClass(OrganizationalUnit.class).addOrder(Order.asc("symbol")))) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("name", ou.getName());
			row.put("symbol", ou.getSymbol());
			// The parent unit and the director position are written by symbol, or null when
			// missing.
			row.put("higherOrgUnit", ou.getHigherOrganizationalUnit() == null ? null : ou.getHigherOrganizationalUnit().getSymbol());
			row.put("directorPosition", ou.getDirectorPosition() == null ? null : ou.getDirectorPosition().getSymbol());
			rows.add(row);
		}
		return rows;
	}

	public List<Map<String, Object>> buildGroupsMap() {
		List<Map<String, Object>> rows = new ArrayList<>();
		// Groups are sorted by name and carry only their name and description.
		for (UserGroup group : groupFinder.findByCriteria(DetachedCriteria.forClass(UserGroup.class).addOrder(Order.asc("name")))) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("name", group.getName());
			row.put("description", group.getDescription());
			rows.add(row);
		}
		return rows;
	}
}
