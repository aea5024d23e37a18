/*
 * Applies imported rows to users, groups, organizational units and positions, creating whatever is
 * missing and updating what exists. buildUser handles one user's block: it resolves the row's
 * groups, creates or updates the user, builds a unit and a position for each row that has a
 * position symbol, and assigns those positions to the user. Each user name, group name, position
 * symbol and unit symbol touched along the way is recorded in four sets. removeUnusedElements
 * later deletes stored entities whose key is not in those sets, so a full pass over the rows must
 * come first. Prototype scope gives each lookup of the bean fresh, empty sets.
 */
package com.valdador.cuf.plannedtask.administration.helper.internal;

import com.valdador.cuf.administartion.structure.RoleHelper;
import com.valdador.cuf.plannedtask.administration.helper.ImportStructureMode;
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
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component("importStructureOverrideMode")
@Scope("prototype")
public class OverrideMode implements ImportStructureMode {

	/**
	 * Groups, personal data and password come only from the first row of the block, while
	 * positions come from every row in it.
	 */
	@Override
	public User buildUser(Map<String, String> row, int i,
			List<Map<String, String>> structure) throws UserNotFoundException,
			GroupNotFoundException, UserAlreadyExistException,
			GroupAlreadyExistException {
		List<UserGroup> groups = initGroups(row);
		String userName = row.get("userName");
		User user = userFinder.findByUserName(userName, false);
		
		if (user != null) {
			setUserData(user, row);
			user = updateUser(user, row, groups);
			changePassword(user, row.get("password"));
		} else {
			// A new user gets the row's password, or an empty one when the column is blank, and
			// the row's data before it is saved.
			user = new User(userName, getPassword(row.get("password")));
			setUserData(user, row);
			user = createUser(user, groups);
		}
		List<Position> positions = buildPositions(user, i, structure);
		assignPositionToUser(user, positions);
		// Returns a freshly looked-up user rather than the object built above; StructureImporter
		// only tests the result for null.
		user = userFinder.findByUserName(userName, "positions");
		
		
		return user;
	}

	private String getPassword(String pass) {
		if (StringUtils.isBlank(pass)) {
			return "";
		}
		return pass;
	}

	@Override
	public User updateUser(User user, Map<String, String> data, List<UserGroup> groups)
			throws UserNotFoundException, GroupNotFoundException {
		// Recording the name here keeps this user out of removeUnusedUsers.
		userNames.add(user.getUserName());
		userService.updateUser(user);
		// Adds the user to the row's groups first (toNames also records those names), then removes
		// every membership that is not in that list.
		userService.addUserToGroups(user.getUserName(), toNames(groups));		
		removeUserFromOtherGroups(user.getUserName(), groups);
		return user;
	}
	
	@Override
	public void removeUnusedElements() throws GroupNotFoundException {
		// Runs in the order users, groups, positions, units; each query matches the entities whose
		// key is outside the matching set.
		removeUnusedUsers();
		removeUnusedGroups();
		removeUnusedPositions();
		removeUnuserdOus();
	}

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

	private void removeUnusedGroups() throws GroupNotFoundException {
		DetachedCriteria dc = DetachedCriteria.forClass(UserGroup.class);
		dc.add(Restrictions.not(Restrictions.in("name", groupNames)));
		List<UserGroup> groups = groupFinder.findByCriteria(dc);
		for (UserGroup userGroup : groups) {
			userService.deleteGroup(userGroup.getName());
		}
	}

	private void removeUnusedUsers() {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.add(Restrictions.not(Restrictions.in("userName", userNames)));
		List<User> users = userFinder.findByCriteria(dc);
		for (User user : users) {
			userService.deleteUser(user.getUserName());
		}
	}

	/**
	 * Reloads the user with its groups and collects, by name, each current group missing from the
	 * given list. Example: a user in a, b and c whose row lists a;c gets toRemove [b].
	 */
	void removeUserFromOtherGroups(String userName,
			List<UserGroup> groups) {
		User user = userFinder.findByUserName(userName, "groups");
		List<String> toRemove = new ArrayList<String>();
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

	@Override
	public User createUser(User user, List<UserGroup> groups)
			throws UserAlreadyExistException, GroupNotFoundException {
		userNames.add(user.getUserName());
		log.debug("USERNAME: " + user.getUserName());
		// The first group is passed to createUser and the rest are added afterwards. Example:
		// groups a;b;c create the user in a and then add b and c.
		userService.createUser(user, groups.get(0).getName());
		groupNames.add(groups.get(0).getName());
		if (groups.size() > 1) {
			userService.addUserToGroups(user.getUserName(), toNames(groups.subList(1, groups.size())));
		}
		return user;
	}

	protected List<String> toNames(List<UserGroup> subList) {
		List<String> names = new ArrayList<String>();
		for (UserGroup ug : subList) {
			names.add(ug.getName());
		}
		// Besides mapping the groups to names, this records each name, so any group passed through
		// here survives removeUnusedGroups.
		groupNames.addAll(names);
		return names;
	}

	@Override
	public Position createPosition(String name, String symbol) {
		// Creates record their key here; initPosition and initOrganizationalUnit record the keys
		// of entities that already exist, so both paths mark them as used.
		positionSymbols.add(symbol);
		Position p = new Position(name, symbol);
		ss.createPosition(p);
		return p;
	}

	@Override
	public OrganizationalUnit createOrganizationalUnit(String name, String symbol) {
		ouSymbols.add(symbol);
		OrganizationalUnit ou = new OrganizationalUnit(name, symbol);
		ss.createOrganizationalUnit(ou);
		return ou;
	}
	
	@Override
	public void updatePosition(Position p) {
		// Reached from buildPosition after the unit and higher position are set, so this call
		// passes those links to the service.
		positionSymbols.add(p.getSymbol());
		ss.updatePosition(p);
	}

	@Override
	@Transactional
	public void assignPositionToUser(User user, List<Position> positions) {
		// Positions are added one at a time by id; positions the user already had are not removed
		// here.
		for (Position position : positions) {
			ss.addPositionToUser(user.getUserName(), position.getId());
		}
	}

	@Override
	public void changePassword(User user, String pass) {
		// A blank password leaves the user's current password unchanged.
		if (StringUtils.isNotBlank(pass)) {
			userService.changeUserPassword(user.getUserName(), pass);
		}
	}

	@Override
	public UserGroup createGroup(String groupName)
			throws GroupAlreadyExistException {
		groupNames.add(groupName);
		UserGroup ug = new UserGroup(groupName);
		userService.createGroup(ug);
		return ug;
	}

	@Override
	@Transactional
	public void addRoles(Position p, List<Role> roles) {
		// Detaching every role first makes a non-empty roles column replace the position's roles
		// instead of adding to them.
		rs.detachAllRoles(p.getId());
		for (Role role : roles) {
			rs.addRole(p.getId(), role.getId());
		}
	}

	private void setUserData(User user, Map<String, String> data) {
		user.setEmail(data.get("email"));
		user.setFirstName(data.get("firstName"));
		user.setLastName(data.get("lastName"));
		user.setNumber(data.get("number"));
	}

	private List<UserGroup> initGroups(Map<String, String> row) throws GroupAlreadyExistException {
		// The groups column is split on semicolons and a missing column throws
		// NullPointerException; each name is looked up and created when absent.
		String[] groups = row.get("groups").split(";");
		List<UserGroup> userGroups = new ArrayList<UserGroup>();
		for (String groupName : groups) {
			UserGroup ug = userService.getGroup(groupName);
			if (ug == null) {
				ug = createGroup(groupName);
			}
			userGroups.add(ug);
		}
		return userGroups;
	}

	private List<Position> buildPositions(User user, int i, List<Map<String, String>> structure) {
		List<Map<String, String>> userPositions = getPositionsForUser(user, i, structure);
		List<Position> pos = new ArrayList<Position>();
		for (Map<String, String> map : userPositions) {
			// Rows with a blank positionSymbol add no position, unit or roles, so such a row only
			// contributes user data and groups.
			if(!hasPosition(map)) continue;
			Position p = initAssotiations(map);
			if(p!=null)
				pos.add(p);
		}
		return pos;
	}

	private boolean hasPosition(Map<String, String> map) {
		if (StringUtils.isBlank(map.get("positionSymbol"))) {
			return false;
		} else {
			return true;
		}
	}

	private Position initAssotiations(Map<String, String> map) {
		OrganizationalUnit ou = buildOu(map);
		Position p = buildPosition(map, ou);
		setRoles(p, map);
		return p;
	}

	/**
	 * Package-private so subclasses can replace it. The row's position name is used only when the
	 * position is created; an existing position keeps its name.
	 */
	Position buildPosition(Map<String, String> map,
			OrganizationalUnit ou) {
		Position p = initPosition(map.get("positionName"), map.get("positionSymbol"));
		// A blank higherPositionSymbol gives null, which clears any earlier higher position; an
		// unknown symbol creates a position that gets no name from the row.
		Position hp = initPosition("", map.get("higherPositionSymbol"));
		p.setHigherPosition(hp);
		p.setOrganizationalUnit(ou);
		updatePosition(p);
		return p;
	}

	private void setRoles(Position p, Map<String, String> map) {
		if (p == null) {
			return;
		}
		List<Role> roles = getRoles(map.get("roles"));
		// A blank roles column leaves the position's current roles untouched, because addRoles is
		// skipped.
		if (!roles.isEmpty()) {
			addRoles(p, roles);
		}
	}

	private List<Role> getRoles(String sRoles) {
		if (StringUtils.isBlank(sRoles)) {
			return new ArrayList<Role>();
		}
		String[] roleIds = sRoles.split(";");
		List<Role> roles = new ArrayList<Role>();
		for (String roleId : roleIds) {
			Role r = roleHelper.getRole(roleId);
			// Every semicolon-separated id must resolve to a role; an unknown id stops the import
			// with IllegalArgumentException from Assert.notNull.
			Assert.notNull(r, "Rola nie mo\u017ce by\u0107 pusta");
			roles.add(r);
		}
		return roles;
	}

	/**
	 * Package-private so subclasses can replace it. A blank unit symbol yields null, and the
	 * position is then built with no unit.
	 */
	OrganizationalUnit buildOu(Map<String, String> map) {
		OrganizationalUnit ou = initOrganizationalUnit(map.get("organizationalUnitName"), map.get("organizationalUnitSymbol"));
		if (ou != null) {
			// Blank director or higher-unit symbols set null and clear earlier values; unknown
			// symbols are created on the spot.
			Position dp = initPosition("", map.get("directorPositionSymbol"));
			OrganizationalUnit hou = initOrganizationalUnit("", map.get("higherOrganizationalUnitSymbol"));
			ou.setHigherOrganizationalUnit(hou);
			ou.setDirectorPosition(dp);
			ss.updateOrganizationalUnit(ou);
		}
		return ou;
	}

	private Position initPosition(String name, String symbol) {
		if (StringUtils.isBlank(symbol)) {
			return null;
		}
		Position p = positionFinder.findBySymbol(symbol);
		if (p == null) {
			p = createPosition(name, symbol);
		} else {
			// An existing position is marked as used even though nothing about it changes here.
			positionSymbols.add(symbol);
		}
		return p;
	}

	private OrganizationalUnit initOrganizationalUnit(String name, String symbol) {
		if (StringUtils.isBlank(symbol)) {
			return null;
		}
		OrganizationalUnit ou = ouFinder.findBySymbol(symbol);
		if (ou == null) {
			ou = createOrganizationalUnit(name, symbol);
		} else {
			// Same rule as for positions: an existing unit is kept from deletion just by being
			// referenced.
			ouSymbols.add(symbol);
		}
		return ou;
	}

	private List<Map<String, String>> getPositionsForUser(User user, int i,
			List<Map<String, String>> structure) {
		List<Map<String, String>> userPositions = new ArrayList<Map<String,String>>();
		
		// Walks forward from i while the userName matches, which gathers the whole block only
		// because the importer sorted the rows. Example: sorted rows anna, anna, bob with i=0 give
		// anna's two rows. Changes to i here do not reach the caller.
		while (structure.size() > i && structure.get(i).get("userName").equals(user.getUserName())) {
			userPositions.add(structure.get(i));
			i++;
		}
		return userPositions;
	}

	private static final Logger log = LoggerFactory.getLogger(OverrideMode.class);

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
	 * Keys seen during this import; removeUnusedElements keeps only the entities listed in them.
	 */
	private Set<String> userNames = new HashSet<String>();
	private Set<String> positionSymbols = new HashSet<String>();
	private Set<String> ouSymbols = new HashSet<String>();
	private Set<String> groupNames = new HashSet<String>();

}
