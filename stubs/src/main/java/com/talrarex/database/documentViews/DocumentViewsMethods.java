/* Stand-in for the workflow platform (see README): document views: which documents a
 * process's (activity's, user's) form shows (pm_documentviews). */
package com.talrarex.database.documentViews;

import com.valdador.pwfl.database.DataSourceFactory;

import org.springframework.jdbc.core.JdbcTemplate;

public class DocumentViewsMethods {

    public static void addDocumentView(String name, String description, String processDefId, String activityDefId, String userId,
            Long docClassId, boolean newest, Integer amount, String regex, DocumentViewDisplayLocation showOn, boolean office365,
            boolean googleDocs) {
        new JdbcTemplate(DataSourceFactory.getDataSource()).update("INSERT INTO pm_documentviews (name, description, processdefid,"
                + " activitydefid, userid, docclassid, newest, amount, regex, showon, office365, googledocs)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", name, description, processDefId, activityDefId, userId, docClassId,
                newest, amount, regex, showOn.name(), office365, googleDocs);
    }
}
