/* Stand-in for the workflow platform (see README): data access for organisational units. */
package com.valdador.pwfl.administration.structure.dao;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.user.dao.EntityDao;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class OrganizationalUnitDao extends EntityDao<OrganizationalUnit> {

    /** The units of the positions the given user holds. */
    public List<OrganizationalUnit> findByUserName(String userName) {
        return query("select distinct ou from Position p join p.organizationalUnit ou join p.user u"
                + " where u.userName = :userName order by ou.symbol", "userName", userName);
    }
}
