/* Stand-in for the workflow platform (see README): queries on user groups (grouptable). */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.dao.UserGroupDao;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UserGroupFinderImpl extends BaseFinderImpl<UserGroup, Long, UserGroupDao> implements UserGroupFinder {

    @Autowired
    public UserGroupFinderImpl(UserGroupDao dao) {
        this.dao = dao;
    }

    @Override
    public List<UserGroup> findByCriteria(DetachedCriteria dc) {
        return super.findByCriteria(dc);
    }
}
