/* Stand-in for the workflow platform (see README): the users' settings and login changes. */
package com.talrarex.util;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class UsersManagement {

    /** The user's page size (setting pageSize in pm_usersettings), 20 when unset. */
    public static int getUserDefinedPageSize(String userName) {
        List<String> values = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT value FROM pm_usersettings WHERE userid = ? AND setting = 'pageSize'", String.class, userName);
        try {
            return values.isEmpty() ? 20 : Integer.parseInt(values.get(0).trim());
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    /** The names of the units of the user's positions, in the order the positions were made. */
    public ArrayList<String> getUserOUs(String userName) {
        return new ArrayList<String>(new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT ou.organizationalunitname FROM pm_positions p JOIN usertable u ON u.objectid = p.userid "
                        + "JOIN pm_organizationalunits ou ON ou.id = p.organizationalunitid WHERE u.userid = ? ORDER BY p.id",
                String.class, userName));
    }

    /** Renames a user's login (the scheduled task ChangeUserAction plans). */
    public void ChangeUserLogin(String oldLogin, String newLogin, String changedBy) {
        JdbcTemplate jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
        if (jdbc.update("UPDATE usertable SET userid = ? WHERE userid = ?", newLogin, oldLogin) == 0) {
            throw new IllegalArgumentException("No user " + oldLogin);
        }
        jdbc.update("UPDATE pm_usersettings SET userid = ? WHERE userid = ?", newLogin, oldLogin);
    }

    /** The users as login and real name ("last first"), sorted by login; onlyActive: only the active accounts. */
    public static java.util.SortedMap<String, String> getAllUserIdRealNamePairs(boolean onlyActive) {
        final java.util.SortedMap<String, String> users = new java.util.TreeMap<String, String>();
        new JdbcTemplate(DataSourceFactory.getDataSource()).query(
                "SELECT userid, lastname, firstname FROM usertable" + (onlyActive ? " WHERE active = 1" : ""),
                (org.springframework.jdbc.core.RowCallbackHandler) rs -> {
                    String last = rs.getString(2) == null ? "" : rs.getString(2);
                    String first = rs.getString(3) == null ? "" : rs.getString(3);
                    users.put(rs.getString(1), (last + " " + first).trim());
                });
        return users;
    }
}
