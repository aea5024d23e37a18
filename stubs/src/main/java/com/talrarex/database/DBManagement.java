/* Stand-in for the workflow platform (see README): the platform's data access helper. */
package com.talrarex.database;

import com.valdador.pwfl.database.DataSourceFactory;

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
}
