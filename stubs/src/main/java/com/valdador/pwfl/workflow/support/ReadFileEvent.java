/* Stand-in for the workflow platform (see README): a bean that sees (and may replace or refuse) a file's contents
 * before a user gets them. */
package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.InputStream;

public interface ReadFileEvent {

    InputStream execute(InputStream in, WfFile file, String mimeType, String processId, String activityId, String userName)
            throws ReadFileEventException;
}
