/* Stand-in for the workflow platform (see README): queries on roles (pm_roles, pm_position_role). */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.dao.RoleDao;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class RoleFinderImpl extends BaseFinderImpl<Role, Long, RoleDao> implements RoleFinder {

    @Autowired
    public RoleFinderImpl(RoleDao dao) {
        this.dao = dao;
    }

    @Override
    public List<Role> findByUserName(String userName) {
        return dao.findByUserName(userName);
    }
}
