/*
 * Copies or moves the documents of one class that are attached to the current process into another
 * document class, carrying over each document's whole version chain and selected index values.
 * execute loads the process documents, keeps those of the source class, optionally narrowed to
 * given ids, and maps index values from source to target index ids. Then, inside one transaction
 * per document, it walks the file's versions back through their parents and recreates them oldest
 * first: addDocument creates the new document and addNextVersionDoc checks in each later version.
 * Any mode other than COPYING, compared ignoring case, afterwards deletes all versions of the
 * source document in that same transaction.
 */
package com.valdador.cuf.common.documents.application;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Application
public class CopyMoveDocumentApp {
	private static Logger log = Logger.getLogger(CopyMoveDocumentApp.class);
	/**
	 * Mode that keeps the source document; any other mode value moves it.
	 */
	private static final String defaultMode = "COPYING";

	@Autowired
	private DocumentService documentService;

	@Autowired
	private DocumentFinder documentFinder;

	@Autowired
	private FileService fileService;

	@Define
	public void definition(ApplicationDefinitionBuilder builder) { // @formatter:off
		builder.id("copy-move-document-app")
				.name("application.copy-move-document-app.name")
				.description("application.copy-move-document-app.desc")
				.category(Categories.DOCUMENTS)
				.icon(SilkIconPack.PAGE_COPY)
				.parameter()
				.id("doc-class-src")
				.name("application.copy-move-document-app.param.doc-class-src.name")
				.description("application.copy-move-document-app.param.doc-class-src.desc")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("doc-class-to")
				.name("application.copy-move-document-app.param.doc-class-to.name")
				.description("application.copy-move-document-app.param.doc-class-to.desc")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("doc-ids")
				.name("application.copy-move-document-app.param.doc-ids.name")
				.description("application.copy-move-document-app.param.doc-ids.desc")
				.type(Types.STRING_ARRAY)
				.optional()
				.create()
				.parameter()
				.id("mode")
				.name("application.copy-move-document-app.param.mode.name")
				.description("application.copy-move-document-app.param.mode.desc")
				.defaultValue("COPYING")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("attach-to-process")
				.name("application.copy-move-document-app.param.attach-to-process.name")
				.description("application.copy-move-document-app.param.attach-to-process.desc")
				.defaultValue(Boolean.TRUE)
				.type(Types.BOOLEAN)
				.create()
				.parameter()
				.id("save-as-new-version")
				.name("application.copy-move-document-app.param.add-new-version.name")
				.description("application.copy-move-document-app.param.add-new-version.desc")
				.defaultValue(Boolean.FALSE)
				.type(Types.BOOLEAN)
				.optional()
				.create()
				.parameter()
				.id("index-id-class-from")
				.name("application.copy-move-document-app.param.index-id-class-from.name")
				.description("application.copy-move-document-app.param.index-id-class-from.desc")
				.type(Types.STRING_ARRAY)
				.optional()
				.create()
				.parameter()
				.id("index-id-class-to")
				.name("application.copy-move-document-app.param.index-id-class-to.name")
				.description("application.copy-move-document-app.param.index-id-class-to.desc")
				.type(Types.STRING_ARRAY)
				.optional()
				.create();
	} // @formatter:on

	public void execute(ApplicationContext context, @Param("doc-class-src") String docClassSrc,
			@Param("doc-class-to") String docClassTo, @Param("doc-ids") String[] docIds, @Param("mode") String mode,
			@Param("attach-to-process") Boolean attachToProcess, @Param("index-id-class-to") String[] indexIdsTo,
			@Param("index-id-class-from") String[] indexIdsFrom, @Param("save-as-new-version") Boolean newVersion,
			UserInfo userInfo, Translator translator) throws Exception {
		// The class ids arrive as strings; a non-numeric value throws NumberFormatException before
		// anything is changed.
		Long docClassFromId = Long.valueOf(docClassSrc);
		Long docClassToId = Long.valueOf(docClassTo);
		String userName = "";
		// Without a user, the system property DEFAULT_ADMINISTRATOR_USERNAME supplies the name
		// used to check out versions.
		if (userInfo == null) {
			userName = SystemProperties.getString("DEFAULT_ADMINISTRATOR_USERNAME");
		} else {
			userName = userInfo.getUserName();
		}
		log.debug("MODE:\t" + mode + "\nFrom class:\t" + docClassSrc + "\nTo clas:\t" + docClassTo + "\nBy user:\t"
				+ userName);

		// The string array names what to load with each document; only documentClass is requested,
		// and file versions are read later inside the transaction.
		List<WfDocument> docsFromProcess = this.documentFinder.getDocumentsFromProcess(context.getProcessId(),
				new String[] { "documentClass" });

		List<Long> docIdsList = getDocIDs(docIds);
		log.debug("id dokumentow do skopiowania/przeniesienia " + Arrays.toString(docIdsList.toArray()));
		// Effectively final copy so the anonymous transaction callback can capture it, since
		// userName is reassigned above.
		String userNameFinal = userName;

		for (WfDocument document : docsFromProcess) {
			if (document.getDocumentClassId().equals(docClassFromId)) {
				// For example, with ids [5, 9] a source-class document with id 7 is skipped, while
				// an empty list lets every source-class document through.
				if (!docIdsList.isEmpty() && !docIdsList.contains(document.getId())) {
					log.debug("Pomijam dokument o id: " + document.getId());
				} else {
					log.debug("Dzialam na dokumencie o id: " + document.getId());
					// Index values are computed once per source document and reused for every
					// version created from it.
					Map<Long, Object> idx = copingIndexes(document, indexIdsFrom, indexIdsTo);
					List<WfFile> wfFileAllVersion = new ArrayList<>();

					PlatformTransactionManager hibernateTransactionManager = TransactionManagerFactory
							.getHibernateTransactionManager();
					// Each document's work runs through its own TransactionTemplate call. A
					// RuntimeException thrown inside marks that transaction for rollback and
					// propagates out of execute, so later documents are not processed.
					TransactionTemplate template = new TransactionTemplate(hibernateTransactionManager);

					template.execute(new TransactionCallbackWithoutResult() {

						protected void doInTransactionWithoutResult(TransactionStatus status) {
							// Starts at the document's file and follows
							// getVersion().getParentFile() until it is null. For example, a file C
							// whose parent is B, whose parent is A, gives the list [C, B, A].
							for (WfFile wfFile = CopyMoveDocumentApp.this.fileService
									.getFile(document.getFile().getId(), new String[] { "version" }); wfFile != null; wfFile = wfFile
											.getVersion().getParentFile()) {
								wfFileAllVersion.add(wfFile);
								// Forces the lazy parent to load while the session is open, so the
								// next loop step can read it.
								Hibernate.initialize(wfFile.getVersion().getParentFile());
							}

							// Placeholder only: the first loop pass always creates the document
							// and replaces it, so -1 never reaches checkOut.
							Long tempDocId = Long.valueOf(-1L);
							// Walks the list from its far end so versions are recreated in their
							// original order: for [C, B, A], A creates the new document, then B
							// and C are checked in as versions.
							for (int i = wfFileAllVersion.size() - 1; i >= 0; i--) {
								try {
									if (i == wfFileAllVersion.size() - 1) {
										CopyMoveDocumentApp.log.debug("Tworze nowy dokument");
										WfDocument firstNewDoc = CopyMoveDocumentApp.this.addDocument(docClassToId,
												wfFileAllVersion.get(i), context.getProcessId(), idx,
												attachToProcess, newVersion);
										// The file id, not the document id, is kept, because
										// checkOut and checkIn for the next version work on it.
										tempDocId = firstNewDoc.getFile().getId();
									} else {
										CopyMoveDocumentApp.log.debug("Podpinam wersje");
										tempDocId = CopyMoveDocumentApp.this.addNextVersionDoc(context, attachToProcess,
												newVersion, docClassToId, userNameFinal, idx,
												wfFileAllVersion.get(i), tempDocId);
									}
								} catch (Exception e) {
									// Wrapped so checked exceptions can leave the callback, which
									// declares none; a RuntimeException also makes the template
									// roll back.
									throw new RuntimeException(e);
								}
							}
							// Deletion comes only after every version was copied without an
							// exception, so a failed copy leaves the source document in place.
							if (!mode.equalsIgnoreCase(CopyMoveDocumentApp.defaultMode)) {
								CopyMoveDocumentApp.log.debug("Usuwam dokument o id: " + document.getId()
										+ " z klasy o id " + document.getDocumentClassId());
								CopyMoveDocumentApp.this.documentService.deleteAllDocumentVersions(document);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Checks out the previous file under userName and checks in a definition built from wfFile
	 * with that version's comment. It returns the id that checkIn gives back, which becomes the
	 * base for the next version.
	 */
	private Long addNextVersionDoc(ApplicationContext context, Boolean attachToProcess, Boolean newVersion,
			Long docClassToId, String userName, Map<Long, Object> idx, WfFile wfFile, Long tempDocId)
			throws Exception {
		this.fileService.checkOut(tempDocId, userName);
		DocumentDefinition fileDefinition = createNewDocumentDefinition(docClassToId, wfFile, context.getProcessId(),
				idx, attachToProcess, newVersion);
		tempDocId = this.fileService.checkIn(fileDefinition, tempDocId, wfFile.getVersion().getComment());
		return tempDocId;
	}

	/**
	 * Pairs the two arrays by position: the value of source index indexIdsFrom[k] goes to target
	 * index indexIdsTo[k]. For example, from [3, 4] and to [10, 11] maps index 3's value to 10 and
	 * index 4's to 11. Pairs with a blank side and null source values are skipped. Arrays that are
	 * null, empty or of different lengths give an empty map, and a non-numeric id throws
	 * NumberFormatException.
	 */
	private Map<Long, Object> copingIndexes(WfDocument document, String[] indexIdsFrom, String[] indexIdsTo) {
		Map<Long, Object> idx = new HashMap<>();

		Long idIndexesTo = Long.valueOf(-1L);
		IndexInfo indexesObj = null;
		Long idIndexesFrom = Long.valueOf(-1L);
		if ((indexIdsFrom != null) && (indexIdsTo != null) && (indexIdsFrom.length == indexIdsTo.length)
				&& (indexIdsFrom.length > 0)) {
			for (int index = 0; index < indexIdsFrom.length; index++) {
				if ((!StringUtils.isBlank(indexIdsFrom[index])) && (!StringUtils.isBlank(indexIdsTo[index]))) {
					idIndexesFrom = Long.valueOf(Long.parseLong(indexIdsFrom[index]));
					indexesObj = document.getIndexById(idIndexesFrom);

					idIndexesTo = Long.valueOf(Long.parseLong(indexIdsTo[index]));
					if (indexesObj.getValue() != null) {
						idx.put(idIndexesTo, indexesObj.getValue());
					}
				}
			}
		} else {
			log.debug("No indexes or incorrect length ");
		}
		return idx;
	}

	/**
	 * Used only for the oldest version; later versions go through addNextVersionDoc.
	 */
	private WfDocument addDocument(Long documentClassTo, WfFile wfFile, String processId, Map<Long, Object> idx,
			Boolean attachToProcess, Boolean newVersion) throws FileNotFoundException {
		DocumentDefinition definition = createNewDocumentDefinition(documentClassTo, wfFile, processId, idx,
				attachToProcess, newVersion);
		return this.documentService.addDocument(definition);
	}

	/**
	 * Opens a stream on wfFile's content and keeps the source file's name, description and
	 * uploader. Indexes are set only when the map has entries, and the process id only when
	 * attachToProcess is true.
	 */
	private DocumentDefinition createNewDocumentDefinition(Long documentClassTo, WfFile wfFile, String processId,
			Map<Long, Object> idx, Boolean attachToProcess, Boolean newVersion) {
		InputStream is = this.fileService.getFileInputStream(wfFile.getId());
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(documentClassTo);
		definition.setFileName(wfFile.getFileName());
		definition.setDescription(wfFile.getDescription());
		definition.setUserName(wfFile.getUploader());
		if (!idx.isEmpty()) {
			definition.setIndexes(idx);
		}
		definition.setInputStream(is);
		if (attachToProcess.booleanValue()) {
			definition.setProcessId(processId);
		}
		definition.setSaveAsNewVersion(newVersion);
		return definition;
	}

	/**
	 * Parses each non-blank entry as a long and keeps only positive ids, duplicates included. Zero
	 * and negative values are dropped, and a non-numeric entry throws NumberFormatException.
	 */
	private List<Long> getDocIDs(String[] docIds) {
		List<Long> result = new ArrayList<>();
		Long temp = null;
		// doc-ids is optional; no ids means every document of the source class
		if (docIds != null) {
			for (String docId : docIds) {
				if (!StringUtils.isBlank(docId)) {
					temp = Long.valueOf(Long.parseLong(docId));
					if ((temp != null) && (temp.longValue() > 0L)) {
						log.debug("Dodaje id dokumentu do listy: " + temp);
						result.add(temp);
					}
				}
			}
		}
		log.debug("Zwracam liste id o dlugosci " + result.size());
		return result;
	}
}
