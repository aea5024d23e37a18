/* Stand-in for the workflow platform (see README): finds archive files (pm_files) by criteria. */
package com.valdador.pwfl.archive;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface FileFinder {

    List<WfFile> findByCriteria(DetachedCriteria dc);

    /** The files attached to the process, with the associations named loaded. */
    List<WfFile> getDocumentsFromProcess(String processId, String... joins);
}
