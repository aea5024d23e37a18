/*
 * Synchronises groups, users, organisational units and positions with imported records. Each
 * import call looks the entity up by name or symbol, updates it if found or creates it otherwise,
 * and then records that key in one of four sets. Units are stored without links, and
 * importOrgUnitAssotiations sets their higher unit and director position in a later call. clean
 * deletes every group, position, user and unit whose key was not recorded, sparing the group
 * SharkGroup and the user admin. Prototype scope gives each obtained bean its own sets, so the
 * imports and clean of one run must go through the same instance.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.administartion.structure.RoleHelper;
import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.plannedtask.administration.structure.helper.ImportStructureMode;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component("importOrgStructureOverrideMode")
@Scope("prototype")
public class OverrideMode implements ImportStructureMode {

	@Autowired
	private StructureService structService;
	@Autowired
	private StructureService ss;
	@Autowired
	protected UserService userService;
	@Autowired
	private RoleService rs;
	@Autowired
	private UserFinder userFinder;
	@Autowired
	protected OrganizationalUnitFinder ouFinder;
	@Autowired
	protected PositionFinder positionFinder;
	@Autowired
	private RoleHelper roleHelper;
	@Autowired
	private UserGroupFinder groupFinder;

	/**
	 * The name is added to groupNames only after create or update returns; if either one throws,
	 * the name is not recorded.
	 */
	@Override
	public void importGroup(String name, String desc) {
		if (groupExist(name)) {
			updateGroup(name, desc);
		} else {
			createGroup(name, desc);
		}
		groupNames.add(name);
	}

	@Override
	public void importUser(String userName, String firstName, String lastName, String password, String email,
			String number, String groups, String positions) {
		if (userExist(userName)) {
			updateUser(userName, firstName, lastName, password, email, number, groups, positions);
		} else {
			createUser(userName, firstName, lastName, password, email, number, groups, positions);
		}
		userNames.add(userName);
	}

	/**
	 * The lookup key is the symbol, not the name. Both branches use only name and symbol;
	 * higherOrgUnit and directorPosition are applied later by importOrgUnitAssotiations.
	 */
	@Override
	public void importOrgUnit(String name, String symbol, String higherOrgUnit, String directorPosition) {
		if (ouExist(symbol)) {
			updateOrgUnit(name, symbol, higherOrgUnit, directorPosition);
		} else {
			createOrgUnit(name, symbol, higherOrgUnit, directorPosition);
		}
		ouSymbols.add(symbol);
	}

	@Override
	public void importPosition(String name, String symbol, String higherPosition, String orgUnit, String roles) {
		if (positionExist(symbol)) {
			updatePosition(name, symbol, higherPosition, orgUnit, roles);
		} else {
			createPosition(name, symbol, higherPosition, orgUnit, roles);
		}
		positionSymbols.add(symbol);
	}

	/**
	 * The unit, its higher unit and the director position are all read by symbol, so this call
	 * belongs after the importOrgUnit and importPosition calls that create them. Both links are
	 * overwritten on every call.
	 */
	@Override
	public void importOrgUnitAssotiations(String symbol, String higherOrgUnit, String directorPosition) {
		OrganizationalUnit ou = structService.getOrganizationalUnit(symbol);
		OrganizationalUnit hou = structService.getOrganizationalUnit(higherOrgUnit);
		Position p = structService.getPosition(directorPosition);
		ou.setDirectorPosition(p);
		ou.setHigherOrganizationalUnit(hou);
		structService.updateOrganizationalUnit(ou);
	}

	/**
	 * Overwrites the name, the higher position and the unit, then saves. It then rebuilds the
	 * roles: addRoles detaches every role and attaches the listed ones, and
	 * removePositionFromOtherRoles reloads the position and detaches any role whose id is not in
	 * the list.
	 */
	protected void updatePosition(String name, String symbol, String higherPosition, String orgUnit, String roles) {
		Position p = structService.getPosition(symbol);
		Position hp = structService.getPosition(higherPosition);
		p.setName(name);
		p.setHigherPosition(hp);
		OrganizationalUnit hou = structService.getOrganizationalUnit(orgUnit);
		p.setOrganizationalUnit(hou);
		structService.updatePosition(p);
		List<Role> roleList = getRoles(roles);
		addRoles(p, roleList);
		removePositionFromOtherRoles(p.getSymbol(), roleList);
	}

	/**
	 * Profile fields are always overwritten, but the password changes only when it is non-blank.
	 * Groups are reconciled by adding the listed ones and then removing the rest; positions are
	 * reconciled by assigning the listed ones and then detaching the rest. Any exception from
	 * those steps is rethrown wrapped in CUFServiceException.
	 */
	protected void updateUser(String userName, String firstName, String lastName, String password, String email,
			String number, String groups, String positions) {
		User user = userService.getUser(userName);
		user.setEmail(email);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setNumber(number);
		userService.updateUser(user);
		if (StringUtils.isNotBlank(password)) {
			userService.changeUserPassword(userName, password);
		}
		List<UserGroup> groupList = getGroups(groups);
		try {
			userService.addUserToGroups(userName, toNames(groupList));
			removeUserFromOtherGroups(userName, groupList);
			List<Position> pos = getPositions(positions);
			assignPositionToUser(user, pos);
			removeUserFromOtherPositions(userName, pos);
		} catch (Exception e) {
			throw new CUFServiceException(e);
		}
	}

	/**
	 * Passes a fresh UserGroup that carries only the name and description to updateGroup, and
	 * wraps GroupNotFoundException in CUFServiceException.
	 */
	protected void updateGroup(String name, String desc) {
		UserGroup ug = new UserGroup(name);
		ug.setDescription(desc);
		try {
			userService.updateGroup(ug);
		} catch (GroupNotFoundException e) {
			throw new CUFServiceException(e);
		}
	}

	/**
	 * Only the name changes here; the links are set by importOrgUnitAssotiations.
	 */
	protected void updateOrgUnit(String name, String symbol, String higherOrgUnit, String directorPosition) {
		OrganizationalUnit ou = structService.getOrganizationalUnit(symbol);
		ou.setName(name);
		structService.updateOrganizationalUnit(ou);
	}

	/**
	 * The unit is created from name and symbol alone; the last two parameters are not read.
	 */
	protected OrganizationalUnit createOrgUnit(String name, String symbol, String higherOrgUnit,
			String directorPosition) {
		OrganizationalUnit ou = new OrganizationalUnit(name, symbol);
		structService.createOrganizationalUnit(ou);
		return ou;
	}

	/**
	 * addRoles works on p.getId(), so the roles are attached only after createPosition has stored
	 * the position.
	 */
	protected Position createPosition(String name, String symbol, String higherPosition, String orgUnit,
			String roles) {
		Position p = new Position(name, symbol);
		Position hp = structService.getPosition(higherPosition);
		p.setHigherPosition(hp);
		OrganizationalUnit hou = structService.getOrganizationalUnit(orgUnit);
		p.setOrganizationalUnit(hou);
		structService.createPosition(p);
		List<Role> roleList = getRoles(roles);
		addRoles(p, roleList);
		return p;
	}

	/**
	 * The user is created in the first resolved group and then added to the others. For example,
	 * groups A;B;C creates the user in A and then adds it to B and C. If no group resolves, get(0)
	 * throws inside the try and surfaces as CUFServiceException. A blank password is passed on as
	 * an empty string by getPassword.
	 */
	protected void createUser(String userName, String firstName, String lastName, String password, String email,
			String number, String groups, String positions) {
		User user = new User(userName, getPassword(password));
		user.setEmail(email);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setNumber(number);
		List<UserGroup> groupList = getGroups(groups);
		try {
			userService.createUser(user, groupList.get(0).getName());
			userService.addUserToGroups(userName, toNames(groupList.subList(1, groupList.size())));
			assignPositionToUser(user, getPositions(positions));
		} catch (Exception e) {
			throw new CUFServiceException(e);
		}
	}

	protected void createGroup(String name, String desc) {
		UserGroup ug = new UserGroup(name);
		ug.setDescription(desc);
		createGroup(ug);
	}

	private boolean groupExist(String name) {
		if (userService.getGroup(name) != null) {
			return true;
		}
		return false;
	}

	private boolean userExist(String userName) {
		if (userService.getUser(userName) != null) {
			return true;
		}
		return false;
	}

	private boolean positionExist(String symbol) {
		if (structService.getPosition(symbol) != null) {
			return true;
		}
		return false;
	}

	private boolean ouExist(String symbol) {
		if (structService.getOrganizationalUnit(symbol) != null) {
			return true;
		}
		return false;
	}

	private String getPassword(String pass) {
		if (StringUtils.isBlank(pass)) {
			return "";
		}
		return pass;
	}

	/**
	 * Deletes, one by one and by symbol, every unit whose symbol is not in ouSymbols.
	 */
	private void removeUnuserdOus() {
		DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
		dc.add(Restrictions.not(Restrictions.in("symbol", ouSymbols)));
		List<OrganizationalUnit> ous = ouFinder.findByCriteria(dc);
		for (OrganizationalUnit ou : ous) {
			ss.deleteOrganizationalUnit(ou.getSymbol());
		}
	}

	private void removeUnusedPositions() {
		DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
		dc.add(Restrictions.not(Restrictions.in("symbol", positionSymbols)));
		List<Position> pos = positionFinder.findByCriteria(dc);
		for (Position position : pos) {
			ss.deletePosition(position.getSymbol());
		}
	}

	/**
	 * Deletes every group whose name is not in groupNames, except SharkGroup. A
	 * GroupNotFoundException ends the loop as a CUFServiceException.
	 */
	private void removeUnusedGroups() {
		DetachedCriteria dc = DetachedCriteria.forClass(UserGroup.class);
		dc.add(Restrictions.not(Restrictions.in("name", groupNames)));
		dc.add(Restrictions.ne("name", "SharkGroup"));
		List<UserGroup> groups = groupFinder.findByCriteria(dc);
		for (UserGroup userGroup : groups) {
			try {
				userService.deleteGroup(userGroup.getName());
			} catch (GroupNotFoundException e) {
				throw new CUFServiceException(e);
			}
		}
	}

	/**
	 * Deletes every user whose userName is not in userNames, except admin.
	 */
	private void removeUnusedUsers() {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.add(Restrictions.not(Restrictions.in("userName", userNames)));
		dc.add(Restrictions.ne("userName", "admin"));
		List<User> users = userFinder.findByCriteria(dc);
		for (User user : users) {
			userService.deleteUser(user.getUserName());
		}
	}

	/**
	 * Loads the user with its positions, compares them by symbol with the wanted list and detaches
	 * the rest by id. For example, current P1 and P2 with wanted P2 detaches only P1. The ids are
	 * collected first, so no detach call runs while the positions are being iterated.
	 */
	protected void removeUserFromOtherPositions(String userName, List<Position> pos) {
		User user = userFinder.findByUserName(userName, new String[] { "positions" });
		List<Long> toRemove = new ArrayList<>();
		for (Position actual : user.getPositions()) {
			boolean remove = true;
			for (Position position : pos) {
				if (actual.getSymbol().equals(position.getSymbol())) {
					remove = false;
					break;
				}
			}
			if (remove) {
				toRemove.add(actual.getId());
			}
		}
		for (Long id : toRemove) {
			structService.detachPositionFromUser(id);
		}
	}

	/**
	 * Applies the same reconciliation to roles: loads the position with its roles, matches them by
	 * id and detaches each unlisted role.
	 */
	protected void removePositionFromOtherRoles(String symbol, List<Role> roleList) {
		Position p = structService.getPosition(symbol, new String[] { "roles" });
		List<Long> toRemove = new ArrayList<>();
		for (Role actual : p.getRoles()) {
			boolean remove = true;
			for (Role role : roleList) {
				if (actual.getId().equals(role.getId())) {
					remove = false;
					break;
				}
			}
			if (remove) {
				toRemove.add(actual.getId());
			}
		}
		for (Long id : toRemove) {
			rs.detachRole(p.getId(), id);
		}
	}

	/**
	 * Matches memberships by name and removes all unlisted ones in a single removeUserFromGroups
	 * call, which is made even when the list is empty.
	 */
	protected void removeUserFromOtherGroups(String userName, List<UserGroup> groups) {
		User user = userFinder.findByUserName(userName, new String[] { "groups" });
		List<String> toRemove = new ArrayList<>();
		for (UserGroup actual : user.getGroups()) {
			boolean remove = true;
			for (UserGroup ug : groups) {
				if (actual.getName().equals(ug.getName())) {
					remove = false;
					break;
				}
			}
			if (remove) {
				toRemove.add(actual.getName());
			}
		}
		userService.removeUserFromGroups(userName, toRemove);
	}

	protected List<String> toNames(List<UserGroup> subList) {
		List<String> names = new ArrayList<>();
		for (UserGroup ug : subList) {
			names.add(ug.getName());
		}
		return names;
	}

	/**
	 * Adds each position by id without checking the current assignments; updateUser detaches the
	 * unlisted ones afterwards.
	 */
	@Transactional
	public void assignPositionToUser(User user, List<Position> positions) {
		for (Position position : positions) {
			ss.addPositionToUser(user.getUserName(), position.getId());
		}
	}

	/**
	 * Ignores a blank password, the same rule that updateUser applies.
	 */
	public void changePassword(String userName, String pass) {
		if (StringUtils.isNotBlank(pass)) {
			userService.changeUserPassword(userName, pass);
		}
	}

	/**
	 * Replaces all roles: detachAllRoles runs first, then one addRole per entry, so an empty list
	 * leaves the position with no roles.
	 */
	@Transactional
	public void addRoles(Position p, List<Role> roles) {
		rs.detachAllRoles(p.getId());
		for (Role role : roles) {
			rs.addRole(p.getId(), role.getId());
		}
	}

	/**
	 * Splits on ";"; a blank value yields an empty list. Names that getGroup does not resolve are
	 * skipped.
	 */
	private List<UserGroup> getGroups(String sGroups) {
		List<UserGroup> userGroups = new ArrayList<>();
		if (StringUtils.isBlank(sGroups)) {
			return userGroups;
		}
		String[] groups = sGroups.split(";");
		for (String groupName : groups) {
			UserGroup ug = userService.getGroup(groupName);
			if (ug != null) {
				userGroups.add(ug);
			}
		}
		return userGroups;
	}

	/**
	 * Splits on ";" and resolves each symbol with getPosition, adding each result as returned; a
	 * blank value yields an empty list.
	 */
	private List<Position> getPositions(String symbols) {
		List<Position> positionList = new ArrayList<>();
		if (StringUtils.isBlank(symbols)) {
			return positionList;
		}
		String[] positions = symbols.split(";");
		for (String symbol : positions) {
			Position p = structService.getPosition(symbol);
			positionList.add(p);
		}
		return positionList;
	}

	/**
	 * Splits on ";" and resolves each entry through roleHelper.getRole. An unresolved entry makes
	 * Assert.notNull throw IllegalArgumentException with the given message. In createPosition this
	 * happens after the position is already stored, so it remains without roles.
	 */
	private List<Role> getRoles(String sRoles) {
		List<Role> roles = new ArrayList<>();
		if (StringUtils.isBlank(sRoles)) {
			return roles;
		}
		String[] roleIds = sRoles.split(";");
		for (String rolId : roleIds) {
			Role r = roleHelper.getRole(rolId);
			Assert.notNull(r, "Rola nie może być pusta");
			roles.add(r);
		}
		return roles;
	}

	/**
	 * These sets hold the keys recorded by the import methods on this instance; clean keeps only
	 * the entities whose key appears here.
	 */
	private Set<String> userNames = new HashSet<>();
	private Set<String> positionSymbols = new HashSet<>();
	private Set<String> ouSymbols = new HashSet<>();
	private Set<String> groupNames = new HashSet<>();

	/**
	 * Wraps GroupAlreadyExistException in CUFServiceException. importGroup reaches this only after
	 * groupExist has returned false.
	 */
	public void createGroup(UserGroup ug) {
		try {
			userService.createGroup(ug);
		} catch (GroupAlreadyExistException e) {
			throw new CUFServiceException(e);
		}
	}

	/**
	 * Deletes in this order: groups, positions, users, then units. Only entities recorded by
	 * import calls on this same instance, plus SharkGroup and admin, are kept.
	 */
	@Override
	public void clean() {
		removeUnusedGroups();
		removeUnusedPositions();
		removeUnusedUsers();
		removeUnuserdOus();
	}
}
