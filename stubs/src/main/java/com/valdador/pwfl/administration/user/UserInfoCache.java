/* Stand-in for the workflow platform (see README): users read from usertable, by login. */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class UserInfoCache {

    private static final UserInfoCache INSTANCE = new UserInfoCache();

    public static UserInfoCache get() {
        return INSTANCE;
    }

    /** @return the user, or null when usertable has no such login */
    public UserInfo get(String userName) {
        List<UserInfo> users = new JdbcTemplate(DataSourceFactory.getDataSource()).query(
                "SELECT userid, firstname, lastname FROM usertable WHERE userid = ?",
                (rs, i) -> new UserInfo(rs.getString(1), rs.getString(2), rs.getString(3)), userName);
        return users.isEmpty() ? null : users.get(0);
    }
}
