/* Stand-in for the workflow platform (see README): queries on organisational units. */
package com.valdador.pwfl.administration.structure;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface OrganizationalUnitFinder {

    /** @return the unit with the given associations loaded (e.g. "subOus"), or null */
    OrganizationalUnit findBySymbol(String symbol, String... fetch);

    List<OrganizationalUnit> findByName(String name, String... fetch);

    /** @return the units of the positions the user holds */
    List<OrganizationalUnit> findByUserName(String userName, String... fetch);

    List<OrganizationalUnit> findByCriteria(DetachedCriteria dc);
}
