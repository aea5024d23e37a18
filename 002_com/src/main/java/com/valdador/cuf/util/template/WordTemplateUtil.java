/*
 * Stores a generated file in the document archive and links it to a workflow process. The
 * overloads of archiveAndAttachToProcess and attachToProcess fill in defaults and reach one of two
 * paths. Both paths build a DocumentDefinition from an open stream on the file, with a custom or
 * generated name. The first path only adds the document to the archive. The second attaches it to
 * the process, or checks it in as a new version of a matching document on the activity. Only
 * archiveAndAttachToProcess then runs the document class process actions. Default names come from
 * the template and the process's translated name, read inside a Shark transaction.
 */
package com.valdador.cuf.util.template;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.springframework.transaction.TransactionStatus;

public class WordTemplateUtil {

	/**
	 * The service handles are taken from ServiceFactory once, when the class loads, and every call
	 * shares them.
	 */
	private static DocumentService documentService = ServiceFactory.getDocumentService();

	private static DocumentClassService docClassService = ServiceFactory.getDocumentClassService();

	private static DocumentClassActionService docClassActionService = ServiceFactory.getDocumentClassActionService();

	/**
	 * The shorter overloads pass null for the remaining arguments and the Administrator owner on
	 * to the full archiveAndAttachToProcess.
	 */
	public static WfDocument archiveAndAttachToProcess(File document, String processId, String activityId,
													   String documentClass, String template, WordTemplateService.OutputFormat format,
													   boolean attachToProcess, boolean saveAsNewVersion) throws Exception {
		return archiveAndAttachToProcess(document, processId, activityId, documentClass, template, format,
				attachToProcess, saveAsNewVersion, null);
	}

	/**
	 * Unlike archiveAndAttachToProcess, the attachToProcess overloads return the stored document
	 * without running the document class process actions.
	 */
	public static WfDocument attachToProcess(File f, String process, String activity, String template, String docClass,
			WordTemplateService.OutputFormat format, boolean saveAsNewVersion) throws Exception {
		return attachToProcess(f, process, activity, template, docClass, format, saveAsNewVersion, null);
	}

	public static WfDocument archiveAndAttachToProcess(File document, String processId, String activityId, String documentClass,
			String template, WordTemplateService.OutputFormat format, boolean attachToProcess, boolean saveAsNewVersion, String customFileName)
			throws Exception {
		return archiveAndAttachToProcess(document, processId, activityId, documentClass, template, format,
				attachToProcess, saveAsNewVersion, customFileName, null, null);
	}

	public static WfDocument archiveAndAttachToProcess(File document, String processId, String activityId, String documentClass,
			String template, WordTemplateService.OutputFormat format, boolean attachToProcess, boolean saveAsNewVersion, String customFileName,
			String fileDescription, Map<Long, Object> indexes) throws Exception {
			return archiveAndAttachToProcess(document, processId, activityId, documentClass, template, format,
					attachToProcess, saveAsNewVersion, customFileName, fileDescription, indexes,
					WordTemplateService.DocumentOwner.Administrator);
	}

	public static WfDocument archiveAndAttachToProcess(File document, String processId, String activityId, String documentClass,
													   String template, WordTemplateService.OutputFormat format, boolean attachToProcess, boolean saveAsNewVersion,
													   String customFileName, String fileDescription, Map<Long, Object> indexes,
													   WordTemplateService.DocumentOwner documentOwner)
			throws Exception {
		AddDocumentResultMeta documentResultMeta;
		// With attachToProcess set, the file is stored and linked to the process, possibly as a
		// new version. Otherwise it is only added to the archive, using the same kind of
		// definition.
		if (attachToProcess) {
			documentResultMeta = attachFileToProcess(document, processId, activityId, template, documentClass, format,
					saveAsNewVersion, customFileName, fileDescription, indexes, documentOwner);
		} else {
			// The finally block closes the stream whether or not adding the document succeeds.
			InputStream input = new FileInputStream(document);
			try {
				DocumentDefinition definition = getDocDefiniton(processId, template, documentClass, format, input,
						customFileName, fileDescription, saveAsNewVersion, indexes, documentOwner);
				documentResultMeta = documentService.addDocumentWithMetaResult(definition);
			} finally {
				IOUtils.closeQuietly(input);
			}
		}
		// Process actions run for the NEW_DOCUMENT_IN_PROCESS event on both paths and are told
		// whether the file became a new version of an existing document.
		docClassActionService.executeProcessActions(documentResultMeta.getDocument(),
				DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS, processId, activityId,
				documentResultMeta.getSavedAsNewVersion());
		return documentResultMeta.getDocument();
	}

	public static WfDocument attachToProcess(File file, String process, String activity, String template,
			String docClass, WordTemplateService.OutputFormat format, boolean saveAsNewVersion, String customFileName) throws Exception {
		return attachToProcess(file, process, activity, template, docClass, format, saveAsNewVersion, customFileName, null, null, WordTemplateService.DocumentOwner.Administrator);
	}

	/**
	 * Checks the file in as a new version of the activity's single document of the class, or adds
	 * it as a new document attached to the process under the user "admin".
	 */
	private static AddDocumentResultMeta attachFileToProcess(File file, String process, String activity, String template,
			String docClass, WordTemplateService.OutputFormat format, boolean saveAsNewVersion, String customFileName,
			String fileDescription, Map<Long, Object> indexes, WordTemplateService.DocumentOwner documentOwner) throws Exception {
		InputStream is = new FileInputStream(file);
		try {
		DocumentDefinition definition = getDocDefiniton(process, template, docClass, format, is, customFileName,
				fileDescription, saveAsNewVersion, indexes, documentOwner);
		AddDocumentResultMeta documentResultMeta;
		if (saveAsNewVersion) {
			// Only documents that belong to this activity can receive the new version.
			DocumentFinder finder = FinderFactory.getDocumentFinder();
			List<WfDocument> documents = finder.getDocumentsFromActivity(process, activity,
					new String[] { "documentClass" });
			FileService service = ServiceFactory.getFileService();
			WfDocument doc = getSingleDocument(documents, docClass);
			// With zero or several documents of the class, no version is created and control falls
			// through to adding a new document.
			if (doc != null) {
				// The id returned by checkIn replaces the file id on the returned document object,
				// so callers see the checked-in file.
				Long newDocId = service.checkIn(definition, doc.getFile().getId(), null);
				doc.getFile().setId(newDocId);
				return AddDocumentResultMeta.builder().document(doc).savedAsNewVersion(true).build();
			}
		}
		documentResultMeta = documentService.addDocumentWithMetaResult(definition);
		// The new document is attached as "admin" whatever owner was chosen for the definition.
		documentService.attachDocumentToProcess(documentResultMeta.getDocument(), "admin", process, activity);
		return documentResultMeta;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	@Deprecated(since = "4.2")
	public static WfDocument attachToProcess(File file, String process, String activity, String template,
											 String docClass, WordTemplateService.OutputFormat format, boolean saveAsNewVersion, String customFileName,
											 String fileDescription, Map<Long, Object> indexes, WordTemplateService.DocumentOwner documentOwner) throws Exception {
		return attachFileToProcess(file, process, activity, template, docClass, format, saveAsNewVersion,
				customFileName,	fileDescription, indexes, documentOwner).getDocument();
	}

	/**
	 * The document class is looked up by name through the document class service, and only its id
	 * goes into the definition.
	 */
	private static DocumentDefinition getDocDefiniton(String process, String template, String docClass,
			WordTemplateService.OutputFormat format, InputStream is, String customFileName, String fileDescription,
			boolean isSaveAsNewVersion, Map<Long, Object> indexes, WordTemplateService.DocumentOwner documentOwner) {
		DocumentDefinition definition = new DocumentDefinition();
		// A blank custom name falls back to the generated one. Custom name "Offer" with a format
		// whose toString is PDF becomes "Offer.pdf", without the character replacement applied to
		// generated names.
		String fileName = StringUtils.isBlank(customFileName) ? getFileName(process, template, format)
				: (customFileName + "." + format.toString().toLowerCase());
		definition.setDocumentClassId(docClassService.getDocumentClass(docClass).getId());
		definition.setFileName(fileName);
		String userName = "admin";
		// Only the LoggedUser owner takes the session user's name; any other owner keeps "admin".
		if (documentOwner == WordTemplateService.DocumentOwner.LoggedUser) {
			userName = SessionUtils.getLoggedUserName();
		}
		definition.setUserName(userName);
		definition.setDescription(fileDescription);
		definition.setInputStream(is);
		definition.setSaveAsNewVersion(isSaveAsNewVersion);
		definition.setIndexes(indexes);
		return definition;
	}

	/**
	 * Builds the default file name inside a Shark transaction. Any failure, including one from the
	 * transaction, is rethrown as IllegalStateException.
	 */
	public static String getFileName(final String processId, final String template,
			final WordTemplateService.OutputFormat format) {
		SharkTransactionTemplate tx = new SharkTransactionTemplate();
		try {
			return tx.execute(new SharkTransactionCallback<String>() {
				@Override
				public String doInSharkTransaction(SharkTransaction transaction, TransactionStatus status)
						throws Exception {
					String name = WordTemplateUtil.getFileName(transaction, processId, template) + "."
							+ format.toString().toLowerCase();
					// Every character other than whitespace, ASCII letters, digits, dot and hyphen
					// becomes an underscore. For example, template "Offer", process name "Order
					// #5/A" and format PDF give "Offer - Order _5_A.pdf".
					return name.replaceAll("[^\\sa-zA-Z0-9.-]", "_");
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String getFileName(SharkTransaction t, String processId, String template) throws Exception {
		WfProcess process = SharkFunctions.getWfProcess(t, processId);
		String processDefId = SharkFunctions.getProcessDefId(t, processId);
		// The process name goes through LanguageUtils with the process definition id to get its
		// translated form.
		String processName = LanguageUtils.getProcessName(process.name(t), processDefId);
		return template + " - " + processName;
	}

	// Returns the only document of the given class, or null when none or several match.
	private static WfDocument getSingleDocument(List<WfDocument> documents, String className) {
		WfDocument document = null;
		for (WfDocument doc : documents) {
			if (doc.getFile().getDocumentClass().getName().equals(className)) {
				if (!(document == null)) {
					return null;
				} else
					document = doc;
			}
		}
		return document;
	}

}
