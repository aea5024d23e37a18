/* Stand-in for the workflow platform (see README): the documents of activities (the process links
 * in pm_process_documents). */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ActivityDocumentService {

    /** The file as the activity sees it: added there, or only visible there. */
    public ActivityDocument getActivityDocument(Long fileId, String activityId) {
        List<Boolean> added = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT addedhere FROM pm_process_documents WHERE fileid = ? AND activityid = ? AND addedhere", Boolean.class,
                fileId, activityId);
        return new ActivityDocument(!added.isEmpty());
    }
}
