/* Stand-in for the workflow platform (see README): the users as login and real name ("last first"), sorted by login. */
package com.talrarex.util;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.jdbc.core.JdbcTemplate;

public class UsersManagement {

    /** @param onlyActive only the users whose account is active */
    public static SortedMap<String, String> getAllUserIdRealNamePairs(boolean onlyActive) {
        final SortedMap<String, String> users = new TreeMap<String, String>();
        new JdbcTemplate(DataSourceFactory.getDataSource()).query(
                "SELECT userid, lastname, firstname FROM usertable" + (onlyActive ? " WHERE active = 1" : ""),
                rs -> {
                    String last = rs.getString(2) == null ? "" : rs.getString(2);
                    String first = rs.getString(3) == null ? "" : rs.getString(3);
                    users.put(rs.getString(1), (last + " " + first).trim());
                });
        return users;
    }
}
