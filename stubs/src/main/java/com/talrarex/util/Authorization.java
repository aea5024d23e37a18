/* Stand-in for the workflow platform (see README): the users' rights. A right is granted by a row of
 * pm_user_rights (its value: 0 or 1 grants, -1 refuses); without a row the engine's administrator
 * (Shark.conf DEFAULT_ADMINISTRATOR_USERNAME) holds every right and other users none. */
package com.talrarex.util;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.enhydra.shark.Shark;
import org.springframework.jdbc.core.JdbcTemplate;

public class Authorization {

    /** 0 or 1 when the user holds the right, -1 when not. */
    public static int CheckRight(String right, String userName, boolean inherit) {
        List<Integer> values = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT value FROM pm_user_rights WHERE userid = ? AND rightname = ?", Integer.class, userName, right);
        if (!values.isEmpty()) {
            return values.get(0);
        }
        return Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin").equals(userName) ? 0 : -1;
    }

    public static Integer checkRight(String right, String userName, boolean inherit, boolean cache) {
        return CheckRight(right, userName, inherit);
    }
}
