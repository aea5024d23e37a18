/* Stand-in for the workflow platform (see README): the users' rights. A right is granted by a row of
 * pm_user_rights (its value: 0 or 1 grants, -1 refuses); without a row the engine's administrator
 * (Shark.conf DEFAULT_ADMINISTRATOR_USERNAME) holds every right and other users none.
 * Rights granted to users or groups by a path of the right tree (RightTreeBuilder) are rows of pm_rights (right
 * name, user or group name, isgroup). Reading an archived file needs the read right of its document class, or of
 * the whole archive, for the user or one of the user's groups, unless the system parameter AuthorizeUserForFile
 * is false. */
package com.talrarex.util;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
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

    /**
     * A right of the right tree held by a user or a group (a row of pm_rights): 0 when held, -1 when not.
     * @param checkGroups for a user, whether rights of his groups count too
     */
    public static int CheckRight(String right, String name, boolean isGroup, boolean checkGroups) {
        if (!jdbc().queryForList("SELECT 1 FROM pm_rights WHERE rightname = ? AND name = ? AND isgroup = ?", right, name, isGroup).isEmpty()) {
            return 0;
        }
        if (!isGroup && checkGroups && !jdbc().queryForList("SELECT 1 FROM pm_rights r JOIN grouptable g ON g.groupid = r.name"
                + " JOIN groupuser gu ON gu.groupid = g.objectid JOIN usertable u ON u.objectid = gu.userid"
                + " WHERE r.isgroup AND r.rightname = ? AND u.userid = ?", right, name).isEmpty()) {
            return 0;
        }
        return -1;
    }

    public static Integer checkRight(String right, String userName, boolean inherit, boolean cache) throws java.sql.SQLException {
        return CheckRight(right, userName, inherit);
    }

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    public static void addRight(String rightPath, String resourceId, boolean isGroup) {
        if (jdbc().queryForList("SELECT 1 FROM pm_rights WHERE rightname = ? AND name = ? AND isgroup = ?", rightPath,
                resourceId, isGroup).isEmpty()) {
            jdbc().update("INSERT INTO pm_rights (rightname, name, isgroup) VALUES (?, ?, ?)", rightPath, resourceId, isGroup);
        }
    }

    public static boolean hasRightsToReadFile(String userName, Long fileId) {
        if (!SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE)) {
            return true;
        }
        List<Long> classes = jdbc().queryForList("SELECT docclassid FROM pm_files WHERE id = ?", Long.class, fileId);
        if (classes.isEmpty() || userName == null) {
            return false;
        }
        String archive = RightTreeBuilder.builder().system().archive().build();
        String classRead = RightTreeBuilder.builder().system().archive().docClasses().custom(classes.get(0)).read().build();
        return !jdbc().queryForList("SELECT 1 FROM pm_rights r WHERE r.rightname IN (?, ?) AND ((r.isgroup = FALSE AND r.name = ?)"
                + " OR (r.isgroup = TRUE AND r.name IN (SELECT g.groupid FROM groupuser gu JOIN grouptable g ON g.objectid = gu.groupid"
                + " JOIN usertable u ON u.objectid = gu.userid WHERE u.userid = ?)))", archive, classRead, userName, userName).isEmpty();
    }
}
