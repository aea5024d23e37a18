/* Stand-in for the workflow platform (see README): rights: a right is a path of the right tree
 * (RightTreeBuilder) granted to a user or a group (pm_rights: right name, user or group name, isgroup). Reading an archived file needs the read right of
 * its document class, or of the whole archive, for the user or one of the user's groups, unless the system
 * parameter AuthorizeUserForFile is false. */
package com.talrarex.util;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class Authorization {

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
