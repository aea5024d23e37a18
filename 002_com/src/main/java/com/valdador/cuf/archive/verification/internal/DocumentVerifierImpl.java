/*
 * Checks that the documents attached to a process meet a list of count conditions. The
 * definition's mode picks the documents to look at. Each condition in turn resolves its document
 * class, counts the distinct files of that class whose name fits an optional pattern, and compares
 * that count with the required number. The first failing condition ends the check with a message.
 * If no condition fails, the shared SUCCESS result is returned.
 */
package com.valdador.cuf.archive.verification.internal;

import com.valdador.cuf.archive.verification.DocumentVerifier;
import com.valdador.cuf.archive.verification.model.VerificationCondition;
import com.valdador.cuf.archive.verification.model.VerificationDefinition;
import com.valdador.cuf.archive.verification.model.VerificationResult;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DocumentVerifierImpl implements DocumentVerifier {

	private static final Logger log = LoggerFactory.getLogger(DocumentVerifierImpl.class);

	@Override
	public VerificationResult verifyDocuments(VerificationDefinition verificationDefinition) {

		String processId = verificationDefinition.getProcessId();
		String activityId = verificationDefinition.getActivityId();

		// ProcessVerificationMode ignores activityId, while the stage and activity modes use it to
		// find the documents.
		List<WfDocument> docs = verificationDefinition.getMode().findDocuments(processId, activityId);

		VerificationResult result = checkConditions(verificationDefinition, docs);
		return result;
	}

	/**
	 * Conditions are checked in list order, and the method returns at the first failure, so later
	 * conditions are neither resolved nor evaluated; an empty condition list gives SUCCESS.
	 */
	private VerificationResult checkConditions(VerificationDefinition verificationDefinition,
			List<WfDocument> docs) {

		for (VerificationCondition cond : verificationDefinition.getConditions()) {
			loadDocumentClass(cond);
			// Counting distinct file ids makes two documents on the same file count once; for
			// example, documents on files 5, 5 and 7 give foundDocs 2.
			Set<Long> fileIds = new HashSet<Long>();
			for (WfDocument wfDocument : docs) {

				// The class test runs first, so the file-name pattern is only checked, and a
				// mismatch only logged, for documents of the condition's class.
				if (validDocumentClass(wfDocument, cond) && validFileName(wfDocument, cond)) {
					fileIds.add(wfDocument.getFile().getId());
				}
			}
			int foundDocs = fileIds.size();
			if (!validCondition(foundDocs, cond)) {
				String msg = buildMsg(foundDocs, cond);
				return new VerificationResult(msg);
			}
		}
		return VerificationResult.SUCCESS;
	}

	/**
	 * An id takes precedence over a name. The found class's id and name are written back into the
	 * condition, so validDocumentClass can compare ids and buildMsg can show a name even when only
	 * the id was given. A missing class, or neither key, throws RuntimeException, which aborts the
	 * whole verification instead of failing one condition.
	 */
	private void loadDocumentClass(VerificationCondition cond) {
		DocumentClass dc = null;
		String name = cond.getDocumentClassName();
		Long id = cond.getDocumentClassId();

		if (id != null) {
			dc = ServiceFactory.getDocumentClassService().get(id);
			if (dc == null) {
				throw new RuntimeException("Nie znaleziono klasy dokumentów o id: " + id);
			}
		} else if (StringUtils.isNotBlank(name)) {
			dc = ServiceFactory.getDocumentClassService().getDocumentClass(name, new String[] {});
			if (dc == null) {
				throw new RuntimeException("Nie znaleziono klasy dokumentów o nazwie: " + name);
			}
		} else {
			throw new RuntimeException("Nie podano klasy dokumentów w warunkach weryfikacji");
		}

		cond.setDocumentClassId(dc.getId());
		cond.setDocumentClassName(dc.getName());

	}

	/**
	 * Builds a message from the class name, the found count, the condition type's text and the
	 * required count.
	 */
	private String buildMsg(int foundDocs, VerificationCondition cond) {
		String dcName = cond.getDocumentClassName();

		StringBuilder sb = new StringBuilder();
		sb.append("Do klasy dokumentów o nazwie ").append(dcName).append(" podłączono ").append(foundDocs)
				.append(" dokumentów spełniających wymagania. Do tej klasy dokumentów wymagane jest podłączenie ")
				.append(cond.getConditionType().getText()).append(" ").append(cond.getDocumentCount())
				.append(" dokumentów spełniających wymagania.");
		return sb.toString();
	}

	private boolean validCondition(int foundDocs, VerificationCondition cond) {
		// The comparison rule is held by the condition type, which is called as
		// checkCondition(found, required).
		if (cond.getConditionType().checkCondition(foundDocs, cond.getDocumentCount())) {
			return true;
		} else {
			return false;
		}
	}

	private boolean validFileName(WfDocument wfDocument, VerificationCondition cond) {

		// A blank pattern accepts every file. Otherwise matches() requires the pattern to cover
		// the whole file name. The pattern is compiled again for each document, and an invalid
		// pattern throws PatternSyntaxException.
		if (StringUtils.isBlank(cond.getFileNameRegExp())) {
			return true;
		} else {
			Pattern pattern = Pattern.compile(cond.getFileNameRegExp());
			String fileName = wfDocument.getFile().getFileName();
			String dcName = wfDocument.getFile().getDocumentClass().getName();

			if (pattern.matcher(fileName).matches()) {
				return true;
			} else {
				log.debug("Dokument o nazwie [{}] podłaczony do klasy dokumentow [{}] "
						+ " nie spełnia wymogów wyrażenia regualrnego [{}]", fileName, dcName,
						cond.getFileNameRegExp());
				return false;
			}
		}
	}

	private boolean validDocumentClass(WfDocument wfDocument, VerificationCondition cond) {
		// Every file must have a document class, because the class name is read for the log
		// message before the id comparison below.
		Long fileId = wfDocument.getFile().getId();
		String dcName = wfDocument.getFile().getDocumentClass().getName();
		// The condition's class id was filled in by loadDocumentClass, so it is non-null here.
		if (cond.getDocumentClassId().equals(wfDocument.getDocumentClassId())) {
			return true;
		} else {
			log.debug("Dokument o id [{}] nie należy do klasy [{}]", fileId, dcName);
			return false;
		}
	}

}
