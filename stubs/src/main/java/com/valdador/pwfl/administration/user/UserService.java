/* Stand-in for the workflow platform (see README): managing users and user groups. */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.List;

public interface UserService {

    /** @return the user with the given associations loaded, or null */
    User getUser(String userName, String... fetch);

    /** @return the group with the given associations loaded (e.g. "users"), or null */
    UserGroup getGroup(String name, String... fetch);

    /** Saves a new user as a member of the given group. */
    void createUser(User user, String groupName) throws UserAlreadyExistException, GroupNotFoundException;

    /** Stores the first name, last name, e-mail and number of the user with the same login. */
    void updateUser(User user);

    void changeUserPassword(String userName, String password);

    void deleteUser(String userName);

    void addUserToGroups(String userName, List<String> groupNames) throws UserNotFoundException, GroupNotFoundException;

    void removeUserFromGroups(String userName, List<String> groupNames);

    void createGroup(UserGroup group) throws GroupAlreadyExistException;

    /** Stores the description of the group with the same name. */
    void updateGroup(UserGroup group) throws GroupNotFoundException;

    void deleteGroup(String name) throws GroupNotFoundException;
}
