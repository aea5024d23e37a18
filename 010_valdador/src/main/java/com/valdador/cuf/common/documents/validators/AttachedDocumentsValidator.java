/*
 * Checks that the current process activity has the expected attached documents, and adds an error
 * or a confirmation request when it does not. validate first fills in any collaborator not already
 * supplied through the package-private setters. It then runs the lookup inside a transaction: the
 * activity's documents are fetched, narrowed to the configured document classes when any are
 * given, and handed to checkFoundDocs, which decides whether to report. The collaborators and the
 * transaction manager are instance state that is resolved on first use and reused on later calls.
 */
package com.valdador.cuf.common.documents.validators;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.utils.TranslatorService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Validator
public class AttachedDocumentsValidator {

	private static final Logger log = LoggerFactory.getLogger(AttachedDocumentsValidator.class);
	
    /**
     * Each collaborator is either set through its package-private setter or, if still null when
     * validate runs, looked up from the platform factories or the Spring context. Once set, it is
     * kept for later calls.
     */
    private DocumentFinder documentFinder;
    private DocumentClassService docClassService;
    private ActivityDocumentService activityDocumentService;
    private PlatformTransactionManager txManager;

    /**
     * Used only for the unknown-class message in addDocumentsFromClasses. The messages added
     * through addErrorOrConfirmation use the Translator passed to validate instead.
     */
    @Autowired
    private TranslatorService translator;

    @Define
    public void definition(ValidatorDefinitionBuilder builder) {
        // Only docClasses is marked optional. When it is left out or empty, every document of the
        // activity counts, whatever its class.
        builder.id("attached-doc-from-class-validator")
                .name("validator.doc.class.name")
                .description("validator.doc.class.desc")
                .category(Categories.DOCUMENTS)
                .icon(SilkIconPack.BRIEFCASE)
                .parameter()
                .id("docClasses")
                .name("validator.doc.class.classes_param.name")
                .description("validator.doc.class.classes_param.desc")
                .type(Types.STRING_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("attachedHere")
                .name("validator.doc.class.current_task_param.name")
                .description("validator.doc.class.current_task_param.desc")
                .type(Types.BOOLEAN)
                .create()
                .parameter()
                .id("alert")
                .name("validator.alert_param.name_default")
                .description("validator.alert_param.desc_default")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("confirmation")
                .name("validator.confirm_param.name_default")
                .description("validator.confirm_param.desc_default")
                .type(Types.BOOLEAN)
                .create();
    }

	public void validate(@Param final String[] docClasses, @Param final Boolean attachedHere, 
			@Param final String alert, @Param final Boolean confirmation, 
			ValidationContext validationContext, ValidationErrors errors, Translator translator) {
		// These must run before the transaction starts, because the helpers called inside the
		// callback use the collaborators directly.
		setDocumentFinder();
		setDocClassService();
		setActivityDocumentService();
		
        final String processId = validationContext.getProcessId();
        final String activityId = validationContext.getActivityId();        

		// An unknown class name is thrown from inside the transaction callback and becomes a plain
		// error carrying the translated message here, so it is reported as an error even when
		// confirmation is true.
		try {
			checkDocsInTransaction(docClasses, processId, activityId, errors, confirmation, alert, translator, attachedHere);
		} catch (IllegalArgumentException e) {
			errors.add(e.getMessage());
		}		
	}

	private void checkDocsInTransaction(final String[] docClasses, final String processId,
										final String activityId, final ValidationErrors errors,
										final Boolean confirmation, final String alert,
			                            final Translator translator, final Boolean attachedHere) {
		// Resolved once and then kept; a manager given through setTxManager is used instead of the
		// factory.
		if (txManager == null) {
			txManager = TransactionManagerFactory.getHibernateTransactionManager();
		}
		TransactionTemplate transactionTemplate = new TransactionTemplate(txManager);
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				List<WfDocument> docs = new ArrayList<>();
				
				// A null or zero-length array selects the class-independent path.
				if (null != docClasses && docClasses.length > 0) {
					addDocumentsFromClasses(docClasses, processId, activityId, docs);
				} else {
					addDocumentsDisregardingClass(docs, processId, activityId);
				}
				checkFoundDocs(docs, errors, confirmation, alert, translator, attachedHere,
						processId, activityId);
			}
		});
	}
	
	private void addDocumentsDisregardingClass(List<WfDocument> docs, final String processId,
			                                   final String activityId) {
		// Takes the activity's documents as they are, so any attached document satisfies the
		// check, whether or not it has a class.
		List<WfDocument> allDocsFromTask = documentFinder.getDocumentsFromActivity(processId, 
				activityId, "documentClass");
		log.debug("" + allDocsFromTask.size() + " documents has been found in activity.");
		docs.addAll(allDocsFromTask);
	}

	private void addDocumentsFromClasses(final String docClasses[],
			final String processId, final String activityId, List<WfDocument> docs) {
		log.debug("Adding documents from classes: " + Arrays.toString(docClasses));
		List<WfDocument> allDocsFromTask = documentFinder.getDocumentsFromActivity(processId, 
				activityId, "documentClass");
		log.debug("" + allDocsFromTask.size() + " documents has been found in activity.");
		// Every named class is compared against every activity document. With classes [A, B] and
		// three documents of which one has class A, docs ends with that single document. A
		// repeated class name adds its documents twice, which does not change the result, since
		// only emptiness and the added-here flag are checked. Any unknown name aborts the whole
		// check, even after earlier classes have matched.
		for (String docClass : docClasses) {
			DocumentClass documentClass = docClassService.getDocumentClass(docClass);
			if (documentClass == null) {
				throw new IllegalArgumentException(translator.translate("errors.","docclassname_not_found") + docClass);
			}
			for (WfDocument doc : allDocsFromTask) {
				log.debug("Document with id " + doc.getId());
				// Compares with equals on the document's class id, so a document without a class
				// does not match.
				if (Objects.equals(doc.getDocumentClassId(), documentClass.getId())) {
					log.debug("Has class with id: " + documentClass.getId());
					docs.add(doc);
				} else {
					log.debug("Has not class with id: " + documentClass.getId());
				}
			}
		}
	}

	/**
	 * Lets same-package code supply collaborators before validate runs; validate then keeps them
	 * instead of calling the factories.
	 */
	void setDocumentFinder(DocumentFinder df) {
		documentFinder = df;
	}

	private void setDocumentFinder() {
		if (documentFinder == null) {
			documentFinder = FinderFactory.getDocumentFinder();
		}
	}
	
	void setDocClassService(DocumentClassService dcs) {
		docClassService = dcs;
	}
	
	private void setDocClassService() {
		if (docClassService == null) {
			docClassService = ServiceFactory.getDocumentClassService();
		}
	}
	
	void setActivityDocumentService(ActivityDocumentService ads) {
		activityDocumentService = ads;
	}

	private void setActivityDocumentService() {
		if (activityDocumentService == null) {
			ActivityDocumentService ads = SpringContext.getInstance().getBean(ActivityDocumentService.class);
			activityDocumentService = ads;
		}
	}
	
	void setTxManager(PlatformTransactionManager txManager) {
		this.txManager = txManager;
	}

	private void checkFoundDocs(List<WfDocument> foundDocs, ValidationErrors errors, final Boolean confirmation,
			final String alert, Translator translator, Boolean attachedHere, final String processId,
			final String activityId) {
		// An empty list always reports. Otherwise a report is made only when attachedHere is true
		// and none of the found documents was added in this activity; with attachedHere false, any
		// found document passes.
		if (foundDocs.isEmpty()) {
			addErrorOrConfirmation(confirmation, alert, errors, translator);
		} else if (attachedHere && !checkIfAttachedHereDocumentExist(foundDocs, activityId)) {
			addErrorOrConfirmation(confirmation, alert, errors, translator);
		}
	}

	/**
	 * Looks up the activity-document link by the document's file id and the current activity id,
	 * and stops at the first link marked as added here.
	 */
	private boolean checkIfAttachedHereDocumentExist(List<WfDocument> foundDocs, String activityId) {
		for (WfDocument doc : foundDocs) {
			log.debug("Checking AddedHere for document fileId: " + doc.getFile().getId());
			if (activityDocumentService.getActivityDocument(doc.getFile().getId(), activityId).isAddedHere()) {
				return true;
			}
		}
		log.debug("AddedHere not found.");
		return false;
	}

	private void addErrorOrConfirmation(Boolean confirmation, final String alert,
			ValidationErrors errors, Translator translator) {
		// With confirmation set, the alert becomes a confirmation titled by the
		// validator.title_default message. Otherwise the alert text itself is added as an error.
		if (confirmation) {
			errors.addConfirmation(alert, translator.getMessage("validator.title_default"));
		} else {
			errors.add(alert);
		}
	}
	
}
