/* Stand-in for the workflow platform (see README): queries on user groups. */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface UserGroupFinder {

    List<UserGroup> findByCriteria(DetachedCriteria dc);
}
