package com.valdador.cuf.archive.verification;

import com.valdador.pwfl.archive.WfDocument;

import java.util.List;

/**
 * Which documents of a process a verification looks at.
 */
public interface VerificationMode {

	List<WfDocument> findDocuments(String processId, String activityId);
}
