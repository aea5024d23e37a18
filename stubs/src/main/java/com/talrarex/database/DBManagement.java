/* Stand-in for the workflow platform (see README): the platform's data access helper: domains, a JDBC
 * connection of its own to the platform database, document classes and indexes by name, condition rights. */
package com.talrarex.database;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class DBManagement {

    /** @return the domain with that id, or null */
    public DomainTable getDomain(String domainId) {
        if (domainId == null || !domainId.matches("\\d+")) {
            return null;
        }
        List<DomainTable> domains = new JdbcTemplate(DataSourceFactory.getDataSource()).query(
                "SELECT id, domainname, url, userdnpattern FROM pm_domains WHERE id = ?",
                (rs, i) -> new DomainTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)),
                Long.valueOf(domainId));
        return domains.isEmpty() ? null : domains.get(0);
    }

    /** A connection of its own to the platform database (auto-commit), or null when none can be had; the caller closes it. */
    public static Connection ConnectToDB() {
        try {
            return DataSourceFactory.getDataSource().getConnection();
        } catch (SQLException e) {
            org.apache.log4j.Logger.getLogger(DBManagement.class).error("No connection to the platform database", e);
            return null;
        }
    }

    /** @return the document class of that name, or null */
    public DocClassTable getDocClassByName(String name) {
        return unique(DocClassTable.class, "docClassName", name);
    }

    /** @return the first index of that name (of any class), or null */
    public IndexTable getIndexByName(String name) {
        return unique(IndexTable.class, "indexName", name);
    }

    public void addDocClassConditionProtection(DocClassConditionProtectionTable condition) {
        new JdbcTemplate(DataSourceFactory.getDataSource()).update(
                "INSERT INTO pm_docclassconditions (docclassid, resourceid, isgroup, type, value) VALUES (?, ?, ?, ?, ?)",
                Long.valueOf(condition.getDocClassId()), condition.getResourceId(), condition.getIsGroup(), condition.getType(),
                condition.getValue());
    }

    @SuppressWarnings("unchecked")
    private static <T> T unique(Class<T> type, String property, String value) {
        org.hibernate.Session session = com.talrarex.database.hibernate.HibernateUtil.getSession();
        try {
            List<T> found = session.createCriteria(type).add(org.hibernate.criterion.Restrictions.eq(property, value))
                    .addOrder(org.hibernate.criterion.Order.asc("id")).list();
            return found.isEmpty() ? null : found.get(0);
        } finally {
            session.close();
        }
    }
}
