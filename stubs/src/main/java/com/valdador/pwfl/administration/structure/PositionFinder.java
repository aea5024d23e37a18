/* Stand-in for the workflow platform (see README): queries on positions. */
package com.valdador.pwfl.administration.structure;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface PositionFinder {

    /** @return the position with the given associations loaded (e.g. "user"), or null */
    Position findBySymbol(String symbol, String... fetch);

    List<Position> findByName(String name, String... fetch);

    /** @return the positions the user holds */
    List<Position> findByUserName(String userName, String... fetch);

    List<Position> getAll(String... fetch);

    List<Position> findByCriteria(DetachedCriteria dc);

    /** @return the logins of the holders of the positions directly above the user's positions */
    List<String> getUserSuperiors(String userName);
}
