/* Stand-in for the workflow platform (see README): queries on users. */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface UserFinder {

    /** @return the user (active or not) with the given associations loaded, or null */
    User findByUserName(String userName, String... fetch);

    /** @return the user, or null when there is none or, with onlyActive, when the account is inactive */
    User findByUserName(String userName, boolean onlyActive);

    /** @return the users holding a position in the unit with the given symbol */
    List<User> findByOU(String symbol);

    List<User> getAll(String... fetch);

    List<User> findByCriteria(DetachedCriteria dc);

    List<User> findByCriteria(DetachedCriteria dc, int start, int limit);

    long count(DetachedCriteria dc);
}
