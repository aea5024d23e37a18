/* Stand-in for the workflow platform (see README): data access for user groups. */
package com.valdador.pwfl.administration.user.dao;

import com.valdador.pwfl.administration.user.UserGroup;

import org.springframework.stereotype.Repository;

@Repository
public class UserGroupDao extends EntityDao<UserGroup> {
}
