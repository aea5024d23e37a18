/* Stand-in for the workflow platform (see README): queries on organisational units (pm_organizationalunits). */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.dao.OrganizationalUnitDao;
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
public class OrganizationalUnitFinderImpl extends BaseFinderImpl<OrganizationalUnit, Long, OrganizationalUnitDao>
        implements OrganizationalUnitFinder {

    @Autowired
    public OrganizationalUnitFinderImpl(OrganizationalUnitDao dao) {
        this.dao = dao;
    }

    @Override
    public OrganizationalUnit findBySymbol(String symbol, String... fetch) {
        return dao.findOne(DetachedCriteria.forClass(OrganizationalUnit.class).add(Restrictions.eq("symbol", symbol)),
                fetch);
    }

    @Override
    public List<OrganizationalUnit> findByName(String name, String... fetch) {
        return dao.find(DetachedCriteria.forClass(OrganizationalUnit.class).add(Restrictions.eq("name", name))
                .addOrder(Order.asc("symbol")), fetch);
    }

    @Override
    public List<OrganizationalUnit> findByUserName(String userName, String... fetch) {
        List<OrganizationalUnit> units = dao.findByUserName(userName);
        dao.initialize(units, fetch);
        return units;
    }

    @Override
    public List<OrganizationalUnit> findByCriteria(DetachedCriteria dc) {
        return super.findByCriteria(dc);
    }
}
