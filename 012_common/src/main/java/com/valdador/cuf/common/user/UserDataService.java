/*
 * Answers user questions for the components. Existence and role checks go to two checker beans,
 * and username-to-full-name conversion goes to UsernamesToFullnamesConverter. Every data item
 * comes from the private values method, which reads the user's fields, groups, positions and
 * superiors. getUserData returns one item for one login, while getUserDCData first gathers a set
 * of users and then builds one row per user holding every item. Every public method runs in a
 * transaction because of the class-level @Transactional.
 */
package com.valdador.cuf.common.user;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * User lookups for the user components: existence, roles, full names and the data items
 * firstname, lastname, email, fullname, number, groupname, positionname, positionousymbol,
 * positionsymbol, superiorUsername and superiorFullname.
 */
@Service
@Transactional
public class UserDataService {

	@Autowired
	private UserExistenceChecker existenceChecker;
	@Autowired
	private UserRoleChecker roleChecker;
	@Autowired
	private UserFinder userFinder;
	@Autowired
	private PositionFinder positionFinder;

	public boolean userExists(String userName, Boolean onlyActive) {
		// A null onlyActive is passed on as false.
		return existenceChecker.userExists(userName, Boolean.TRUE.equals(onlyActive));
	}

	public boolean doesUserHaveRole(String userName, String roleId, String processId, Boolean searchInPackage) {
		return roleChecker.doesUserHaveRole(userName, roleId, processId, searchInPackage);
	}

	/** Full names of "a;b" usernames, as "Name A;Name B". */
	@Transactional(noRollbackFor = UserNotFoundException.class)
	public String getFullNames(String usernames) throws Exception {
		// The annotation above excludes UserNotFoundException from rollback, so the transaction
		// can still commit while that exception propagates.
		return new UsernamesToFullnamesConverter(usernames, userFinder).replace();
	}

	/**
	 * One data item of a user; items with several values (groups, positions, superiors) are an
	 * array, or joined with ';' when no array is asked for.
	 */
	public Object getUserData(String login, String dataType, boolean isArray) {
		User user = userFinder.findByUserName(login);
		if (user == null) {
			// Unlike getUserDCData, an unknown login is an error here rather than empty data.
			throw new UserNotFoundException("Użytkownik nie istnieje w systemie: " + login);
		}
		List<String> values = values(user, dataType);
		if (isArray) {
			return values.toArray(new String[0]);
		}
		// Example: groups "A" and "B" give "A;B", or {"A", "B"} as an array; a user with no groups
		// gives "" or an empty array.
		return String.join(";", values);
	}

	/**
	 * Rows of user data for a data chooser: with dataType "superiors" the login's superiors, with
	 * "ou" the users of the login's organizational units, else the login alone. Every row holds
	 * all data items.
	 */
	public List<Map<String, Object>> getUserDCData(String login, String dataType) {
		List<User> users = new ArrayList<>();
		if ("superiors".equalsIgnoreCase(dataType)) {
			for (String superior : positionFinder.getUserSuperiors(login)) {
				User superiorUser = userFinder.findByUserName(superior);
				if (superiorUser != null) {
					users.add(superiorUser);
				}
			}
		} else if ("ou".equalsIgnoreCase(dataType)) {
			for (Position position : positionFinder.findByUserName(login)) {
				if (position.getOrganizationalUnit() != null) {
					for (User user : userFinder.findByOU(position.getOrganizationalUnit().getSymbol())) {
						// A user found in several of the login's units is added only once, as
						// judged by User.equals; positions without a unit are skipped.
						if (!users.contains(user)) {
							users.add(user);
						}
					}
				}
			}
		} else {
			// Any other dataType takes this branch, null included, since equalsIgnoreCase(null) is
			// false; a missing login yields no rows.
			User user = userFinder.findByUserName(login);
			if (user != null) {
				users.add(user);
			}
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (User user : users) {
			Map<String, Object> row = new LinkedHashMap<>();
			// The LinkedHashMap keeps these eleven keys in this order. Each item is a separate
			// lookup, so the position and superior items query positionFinder again for every
			// user.
			for (String item : new String[] {"firstname", "lastname", "email", "fullname", "number", "groupname", "positionname",
					"positionousymbol", "positionsymbol", "superiorUsername", "superiorFullname"}) {
				row.put(item, String.join(";", values(user, item)));
			}
			rows.add(row);
		}
		return rows;
	}

	private List<String> values(User user, String dataType) {
		List<String> values = new ArrayList<>();
		// A null dataType throws NullPointerException from the switch; any value not listed throws
		// IllegalArgumentException.
		switch (dataType) {
			case "firstname":
				values.add(user.getFirstName());
				break;
			case "lastname":
				values.add(user.getLastName());
				break;
			case "email":
				values.add(user.getEmail());
				break;
			case "fullname":
				values.add(user.getFullName());
				break;
			case "number":
				values.add(user.getNumber());
				break;
			case "groupname":
				for (UserGroup group : user.getGroups()) {
					values.add(group.getName());
				}
				break;
			case "positionname":
			case "positionsymbol":
			case "positionousymbol":
				for (Position position : positionFinder.findByUserName(user.getUserName())) {
					// A position with no organizational unit gives "" for positionousymbol, which
					// keeps one value per position.
					values.add(dataType.equals("positionname") ? position.getName() : dataType.equals("positionsymbol")
							? position.getSymbol() : position.getOrganizationalUnit() == null ? "" : position.getOrganizationalUnit().getSymbol());
				}
				break;
			case "superiorUsername":
				values.addAll(positionFinder.getUserSuperiors(user.getUserName()));
				break;
			case "superiorFullname":
				for (String superior : positionFinder.getUserSuperiors(user.getUserName())) {
					User superiorUser = userFinder.findByUserName(superior);
					// Giving "" for a superior with no user keeps superiorFullname aligned, index
					// by index, with superiorUsername.
					values.add(superiorUser == null ? "" : superiorUser.getFullName());
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown user data type: " + dataType);
		}
		// Nulls from the user fields become "", so the joined text never contains "null".
		values.replaceAll(value -> value == null ? "" : value);
		return values;
	}
}
