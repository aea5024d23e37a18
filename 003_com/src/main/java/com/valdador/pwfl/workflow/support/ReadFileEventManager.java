/*
 * Runs an input stream through every ReadFileEvent bean found in the Spring context and its
 * ancestor contexts, and returns the resulting stream.
 */
package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.InputStream;
import java.util.Map;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

public class ReadFileEventManager {

	@SuppressWarnings({ "deprecation", "unchecked" })
	public static InputStream execute(InputStream is, WfFile wfFile, String mimeType, String processId,
			String activityId, String userName) throws ReadFileEventException, Exception {
		ApplicationContext applicationContext = SpringContext.getInstance();
		Map<String, ReadFileEvent> events = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext,
				ReadFileEvent.class);
		ReadFileEvent rf = null;
		// Each event receives the stream returned by the previous one, so the beans' order follows
		// the map's key iteration; with no beans, the original stream is returned unchanged.
		for (String key : events.keySet()) {
			rf = events.get(key);
			is = rf.execute(is, wfFile, mimeType, processId, activityId, userName);
		}
		return is;
	}

}
