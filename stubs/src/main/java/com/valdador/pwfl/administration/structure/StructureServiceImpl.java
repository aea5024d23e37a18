/* Stand-in for the workflow platform (see README): managing organisational units (pm_organizationalunits) and positions (pm_positions). */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.dao.OrganizationalUnitDao;
import com.valdador.pwfl.administration.structure.dao.PositionDao;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.dao.UserDao;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class StructureServiceImpl implements StructureService {

    @Autowired
    private OrganizationalUnitDao unitDao;

    @Autowired
    private PositionDao positionDao;

    @Autowired
    private UserDao userDao;

    @Override
    public OrganizationalUnit getOrganizationalUnit(String symbol, String... fetch) {
        return unitDao.findOne(DetachedCriteria.forClass(OrganizationalUnit.class).add(Restrictions.eq("symbol", symbol)),
                fetch);
    }

    @Override
    public Position getPosition(String symbol, String... fetch) {
        return positionDao.findOne(DetachedCriteria.forClass(Position.class).add(Restrictions.eq("symbol", symbol)), fetch);
    }

    @Override
    public void createOrganizationalUnit(OrganizationalUnit unit) {
        unitDao.save(unit);
    }

    @Override
    public void updateOrganizationalUnit(OrganizationalUnit unit) {
        OrganizationalUnit stored = existingUnit(unit.getSymbol());
        stored.setName(unit.getName());
        stored.setHigherOrganizationalUnit(stored(unit.getHigherOrganizationalUnit()));
        stored.setDirectorPosition(stored(unit.getDirectorPosition()));
    }

    @Override
    public void deleteOrganizationalUnit(String symbol) {
        OrganizationalUnit unit = getOrganizationalUnit(symbol);
        if (unit == null) {
            return;
        }
        for (Position position : positionDao.find(DetachedCriteria.forClass(Position.class)
                .add(Restrictions.eq("organizationalUnit", unit)))) {
            position.setOrganizationalUnit(null);
        }
        for (OrganizationalUnit subUnit : unit.getSubOus()) {
            subUnit.setHigherOrganizationalUnit(null);
        }
        unitDao.delete(unit);
    }

    @Override
    public void createPosition(Position position) {
        positionDao.save(position);
    }

    @Override
    public void updatePosition(Position position) {
        Position stored = existingPosition(position.getSymbol());
        stored.setName(position.getName());
        stored.setHigherPosition(stored(position.getHigherPosition()));
        stored.setOrganizationalUnit(stored(position.getOrganizationalUnit()));
    }

    @Override
    public void deletePosition(String symbol) {
        Position position = getPosition(symbol);
        if (position == null) {
            return;
        }
        for (Position lower : positionDao.find(DetachedCriteria.forClass(Position.class)
                .add(Restrictions.eq("higherPosition", position)))) {
            lower.setHigherPosition(null);
        }
        for (OrganizationalUnit unit : unitDao.find(DetachedCriteria.forClass(OrganizationalUnit.class)
                .add(Restrictions.eq("directorPosition", position)))) {
            unit.setDirectorPosition(null);
        }
        position.getRoles().clear();
        positionDao.delete(position);
    }

    @Override
    public void addPositionToUser(String userName, Long positionId) {
        User user = userDao.findOne(DetachedCriteria.forClass(User.class).add(Restrictions.eq("userName", userName)));
        if (user == null) {
            throw new UserNotFoundException("User not found: " + userName);
        }
        existingPosition(positionId).setUser(user);
    }

    @Override
    public void detachPositionFromUser(Long positionId) {
        existingPosition(positionId).setUser(null);
    }

    private OrganizationalUnit existingUnit(String symbol) {
        OrganizationalUnit unit = getOrganizationalUnit(symbol);
        if (unit == null) {
            throw new IllegalArgumentException("No organizational unit with symbol " + symbol);
        }
        return unit;
    }

    private Position existingPosition(String symbol) {
        Position position = getPosition(symbol);
        if (position == null) {
            throw new IllegalArgumentException("No position with symbol " + symbol);
        }
        return position;
    }

    private Position existingPosition(Long id) {
        Position position = positionDao.get(id);
        if (position == null) {
            throw new IllegalArgumentException("No position with id " + id);
        }
        return position;
    }

    /** The stored unit behind the given (possibly detached) one, found by id or else by symbol. */
    private OrganizationalUnit stored(OrganizationalUnit unit) {
        if (unit == null) {
            return null;
        }
        Long id = unit instanceof HibernateProxy
                ? (Long) ((HibernateProxy) unit).getHibernateLazyInitializer().getIdentifier() : unit.getId();
        if (id == null) {
            return existingUnit(unit.getSymbol());
        }
        OrganizationalUnit stored = unitDao.get(id);
        if (stored == null) {
            throw new IllegalArgumentException("No organizational unit with id " + id);
        }
        return stored;
    }

    /** The stored position behind the given (possibly detached) one, found by id or else by symbol. */
    private Position stored(Position position) {
        if (position == null) {
            return null;
        }
        Long id = position instanceof HibernateProxy
                ? (Long) ((HibernateProxy) position).getHibernateLazyInitializer().getIdentifier() : position.getId();
        return id == null ? existingPosition(position.getSymbol()) : existingPosition(id);
    }
}
