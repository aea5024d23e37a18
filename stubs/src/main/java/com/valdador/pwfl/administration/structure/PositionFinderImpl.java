/* Stand-in for the workflow platform (see README): queries on positions (pm_positions). */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.dao.PositionDao;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class PositionFinderImpl extends BaseFinderImpl<Position, Long, PositionDao> implements PositionFinder {

    @Autowired
    public PositionFinderImpl(PositionDao dao) {
        this.dao = dao;
    }

    @Override
    public Position findBySymbol(String symbol, String... fetch) {
        return dao.findOne(DetachedCriteria.forClass(Position.class).add(Restrictions.eq("symbol", symbol)), fetch);
    }

    @Override
    public List<Position> findByName(String name, String... fetch) {
        return dao.find(DetachedCriteria.forClass(Position.class).add(Restrictions.eq("name", name))
                .addOrder(Order.asc("symbol")), fetch);
    }

    @Override
    public List<Position> findByUserName(String userName, String... fetch) {
        return dao.find(DetachedCriteria.forClass(Position.class).createAlias("user", "holder")
                .add(Restrictions.eq("holder.userName", userName)).addOrder(Order.asc("symbol")), fetch);
    }

    @Override
    public List<Position> getAll(String... fetch) {
        return dao.find(DetachedCriteria.forClass(Position.class).addOrder(Order.asc("symbol")), fetch);
    }

    @Override
    public List<Position> findByCriteria(DetachedCriteria dc) {
        return super.findByCriteria(dc);
    }

    @Override
    public List<String> getUserSuperiors(String userName) {
        return dao.findSuperiorUserNames(userName);
    }
}
