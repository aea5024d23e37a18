/* Stand-in for the workflow platform (see README): queries on users (usertable). */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.dao.UserDao;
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
public class UserFinderImpl extends BaseFinderImpl<User, Long, UserDao> implements UserFinder {

    @Autowired
    public UserFinderImpl(UserDao dao) {
        this.dao = dao;
    }

    @Override
    public User findByUserName(String userName, String... fetch) {
        return dao.findOne(DetachedCriteria.forClass(User.class).add(Restrictions.eq("userName", userName)), fetch);
    }

    @Override
    public User findByUserName(String userName, boolean onlyActive) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class).add(Restrictions.eq("userName", userName));
        if (onlyActive) {
            dc.add(Restrictions.eq("active", true));
        }
        return dao.findOne(dc);
    }

    @Override
    public List<User> findByOU(String symbol) {
        return dao.findByOrganizationalUnit(symbol);
    }

    @Override
    public List<User> getAll(String... fetch) {
        return dao.find(DetachedCriteria.forClass(User.class).addOrder(Order.asc("userName")), fetch);
    }

    @Override
    public List<User> findByCriteria(DetachedCriteria dc) {
        return super.findByCriteria(dc);
    }

    @Override
    public List<User> findByCriteria(DetachedCriteria dc, int start, int limit) {
        return dao.findByCriteria(dc, start, limit);
    }

    @Override
    public long count(DetachedCriteria dc) {
        return dao.count(dc);
    }
}
