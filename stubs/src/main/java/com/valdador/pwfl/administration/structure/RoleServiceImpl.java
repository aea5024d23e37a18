/* Stand-in for the workflow platform (see README): roles (pm_roles) and their assignment to positions (pm_position_role). */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.dao.PositionDao;
import com.valdador.pwfl.administration.structure.dao.RoleDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RoleServiceImpl implements RoleService {

    @Autowired
    private RoleDao roleDao;

    @Autowired
    private PositionDao positionDao;

    @Override
    public Role getRole(Long id) {
        return roleDao.get(id);
    }

    @Override
    public Role getRole(String packageId, String processDefId, String roleId) {
        DetachedCriteria dc = DetachedCriteria.forClass(Role.class).add(Restrictions.eq("packageId", packageId))
                .add(Restrictions.eq("roleId", roleId));
        dc.add(processDefId == null ? Restrictions.isNull("processDefId") : Restrictions.eq("processDefId", processDefId));
        return roleDao.findOne(dc);
    }

    @Override
    public boolean doesUserHasRole(String userName, Long roleId) {
        return roleDao.hasRole(userName, roleId);
    }

    @Override
    public void addRole(Long positionId, Long roleId) {
        Role role = roleDao.get(roleId);
        if (role == null) {
            throw new IllegalArgumentException("No role with id " + roleId);
        }
        position(positionId).getRoles().add(role);
    }

    @Override
    public void detachRole(Long positionId, Long roleId) {
        Position position = position(positionId);
        for (Role role : position.getRoles()) {
            if (role.getId().equals(roleId)) {
                position.getRoles().remove(role);
                return;
            }
        }
    }

    @Override
    public void detachAllRoles(Long positionId) {
        position(positionId).getRoles().clear();
    }

    private Position position(Long id) {
        Position position = positionDao.get(id);
        if (position == null) {
            throw new IllegalArgumentException("No position with id " + id);
        }
        return position;
    }
}
