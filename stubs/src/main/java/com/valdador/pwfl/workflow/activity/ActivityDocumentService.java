/* Stand-in for the workflow platform (see README): the documents of activities (the process links
 * in pm_process_documents): reading and detaching them. */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.archive.ArchiveStorage;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActivityDocumentService {

    @Autowired
    private ArchiveStorage storage;

    /** Removes every link between the process and any version of the document. */
    @Transactional
    public void detachDocument(WfDocument document, String processId) {
        storage.detach(storage.requiredFile(document.getFile().getId()), processId);
    }

    /** Removes the links between the activity of the process and any version of the document. */
    @Transactional
    public void detachDocumentFromActivity(WfDocument document, String processId, String activityId) {
        storage.detachFromActivity(storage.requiredFile(document.getFile().getId()), processId, activityId);
    }

    /** The file as the activity sees it: added there, or only visible there. */
    public ActivityDocument getActivityDocument(Long fileId, String activityId) {
        List<Boolean> added = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT addedhere FROM pm_process_documents WHERE fileid = ? AND activityid = ? AND addedhere", Boolean.class,
                fileId, activityId);
        return new ActivityDocument(!added.isEmpty());
    }
}
