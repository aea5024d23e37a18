/* Stand-in for the workflow platform (see README): managing users (usertable) and user groups (grouptable, groupuser). */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.dao.UserDao;
import com.valdador.pwfl.administration.user.dao.UserGroupDao;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class UserServiceImpl implements UserService {

    @Autowired
    private UserDao userDao;

    @Autowired
    private UserGroupDao groupDao;

    @Autowired
    private StructureService structureService;

    @Override
    public User getUser(String userName, String... fetch) {
        return userDao.findOne(DetachedCriteria.forClass(User.class).add(Restrictions.eq("userName", userName)), fetch);
    }

    @Override
    public UserGroup getGroup(String name, String... fetch) {
        return groupDao.findOne(DetachedCriteria.forClass(UserGroup.class).add(Restrictions.eq("name", name)), fetch);
    }

    @Override
    public void createUser(User user, String groupName) throws UserAlreadyExistException, GroupNotFoundException {
        if (getUser(user.getUserName()) != null) {
            throw new UserAlreadyExistException("User already exists: " + user.getUserName());
        }
        UserGroup group = existingGroup(groupName);
        user.getGroups().add(group);
        userDao.save(user);
    }

    @Override
    public void updateUser(User user) {
        User stored = existingUser(user.getUserName());
        stored.setFirstName(user.getFirstName());
        stored.setLastName(user.getLastName());
        stored.setEmail(user.getEmail());
        stored.setNumber(user.getNumber());
    }

    @Override
    public void changeUserPassword(String userName, String password) {
        existingUser(userName).setPassword(password);
    }

    @Override
    public void deleteUser(String userName) {
        User user = existingUser(userName);
        for (Position position : new ArrayList<Position>(user.getPositions())) {
            structureService.detachPositionFromUser(position.getId());
        }
        user.getGroups().clear();
        userDao.delete(user);
    }

    @Override
    public void addUserToGroups(String userName, List<String> groupNames) throws UserNotFoundException, GroupNotFoundException {
        User user = existingUser(userName);
        List<UserGroup> groups = new ArrayList<UserGroup>();
        for (String groupName : groupNames) {
            groups.add(existingGroup(groupName));
        }
        user.getGroups().addAll(groups);
    }

    @Override
    public void removeUserFromGroups(String userName, List<String> groupNames) {
        User user = existingUser(userName);
        for (UserGroup group : new ArrayList<UserGroup>(user.getGroups())) {
            if (groupNames.contains(group.getName())) {
                user.getGroups().remove(group);
            }
        }
    }

    @Override
    public void createGroup(UserGroup group) throws GroupAlreadyExistException {
        if (getGroup(group.getName()) != null) {
            throw new GroupAlreadyExistException("Group already exists: " + group.getName());
        }
        groupDao.save(group);
    }

    @Override
    public void updateGroup(UserGroup group) throws GroupNotFoundException {
        existingGroup(group.getName()).setDescription(group.getDescription());
    }

    @Override
    public void deleteGroup(String name) throws GroupNotFoundException {
        UserGroup group = existingGroup(name);
        for (User user : group.getUsers()) {
            user.getGroups().remove(group);
        }
        groupDao.delete(group);
    }

    private User existingUser(String userName) {
        User user = getUser(userName);
        if (user == null) {
            throw new UserNotFoundException("User not found: " + userName);
        }
        return user;
    }

    private UserGroup existingGroup(String name) throws GroupNotFoundException {
        UserGroup group = getGroup(name);
        if (group == null) {
            throw new GroupNotFoundException("Group not found: " + name);
        }
        return group;
    }
}
