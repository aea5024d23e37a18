/* Stand-in for the workflow platform (see README): data access for roles. */
package com.valdador.pwfl.administration.structure.dao;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.dao.EntityDao;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class RoleDao extends EntityDao<Role> {

    /** The roles of the positions the given user holds. */
    public List<Role> findByUserName(String userName) {
        return query("select distinct r from Position p join p.roles r join p.user u where u.userName = :userName",
                "userName", userName);
    }

    public boolean hasRole(String userName, Long roleId) {
        List<Long> count = query("select count(*) from Position p join p.roles r join p.user u"
                + " where u.userName = :userName and r.id = :roleId", "userName", userName, "roleId", roleId);
        return count.get(0) > 0;
    }
}
