/*
 * Workflow application that writes one process's data to integration files for a transaction type
 * and settlement period, and returns a package number and a position id to process variables.
 * execute checks the transaction type. lookForFilesAndProceed then reads the process context and
 * finds the newest matching files under FILE_PATH. Inside one Hibernate transaction,
 * prepareIntegrationFiles takes the package number from getFormattedPackageNo and the position id
 * from getId, then either creates new files or writes to the found ones. Whether files were found
 * steers both numbering methods. Both entry methods are synchronized on the instance, so each
 * execution finishes its numbering and file writes before another starts.
 */
package com.valdador.client.applications;

import com.valdador.client.utils.IntersnackSequenceGenerator;
import com.valdador.client.utils.RossFileGetter;
import com.valdador.client.utils.RossFileSaver;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.application.ErrorMessageToCommentHandler;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.variable.Variable;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.StringUtils;

@Application
public class RossExport {
	
	/**
	 * Fetched from ServiceFactory when the instance is built; used only to load the process
	 * context map.
	 */
	private ProcessService processService = ServiceFactory.getProcessService();
	
	private static Logger log = LoggerFactory.getLogger(RossExport.class);
		
	@Autowired
	private ErrorMessageToCommentHandler errorHandler;
	
	@Autowired
	private RossFileGetter fileGetter;
	
	@Autowired
	private RossFileSaver fileSaver;
	
	/**
	 * Read once at class load from the workflow engine's properties under ROSS_INTEGRATION_PATH;
	 * every call searches and writes files in this directory.
	 */
	private static final String FILE_PATH = Shark.getInstance().getProperties().getProperty("ROSS_INTEGRATION_PATH");
	
	/**
	 * Static service used by getId and getProperSequence; getFormattedPackageNo instead gives each
	 * generator its own ServiceFactory lookup.
	 */
	private static SequenceService sequenceService = ServiceFactory.getSequenceService();
	
	@Define
	public void definition(ApplicationDefinitionBuilder builder){
		builder.id("ross-export")
			.name("application.integration.ross-export.name")
			.description("application.integration.ross-export.desc")
			.category(Categories.INTEGRATION)
			.icon(SilkIconPack.CONNECT)
			.parameter()
				.id("transactionType")
				.name("application.integration.ross-export.transaction-type_param.name")
				.description("application.integration.ross-export.transaction-type_param.desc")
				.type(Types.STRING)
				.create()					
			.parameter()
				.id("packageNo")
				.name("application.integration.ross-export.package-no_param.name")
				.description("application.integration.ross-export.package-no_param.desc")
				.type(Types.VARIABLE)
				.create()
			.parameter()
				.id("positionNo")
				.name("application.integration.ross-export.position-no_param.name")
				.description("application.integration.ross-export.position-no_param.desc")
				.type(Types.VARIABLE)
				.create()
			.parameter()
				.id("commentError")
				.name("application.database.defaults.comment_error.name")
				.description("application.database.defaults.comment_error.desc")
				.type(Types.BOOLEAN)
				.create();
	}
	
	/**
	 * Dzialanie aplikacji
	 * 
	 * @param applicationContext
	 * @param transactionType
	 * @param packageNo
	 * @param positionNo
	 * @param commentError
	 * @param translator
	 */
	public synchronized void execute(ApplicationContext applicationContext, @Param String transactionType, 
			@Param Variable packageNo, @Param Variable positionNo, @Param Boolean commentError, Translator translator) {
			try {
				// A null, empty or whitespace-only transactionType stops the run here, because it
				// is the file prefix searched for and part of a sequence name.
				if (!StringUtils.hasText(transactionType)) {
					log.error("Nie podano typu transakcji ERP!");
					// handleError always throws, so this exception lands in the catch below, which
					// logs it and calls handleError again.
					handleError(commentError, applicationContext, "Nie podano typu transakcji ERP!");
				}
				else {
					lookForFilesAndProceed(applicationContext, transactionType, commentError, packageNo, positionNo);
				}
			} catch (Exception e) {	
				log.error("Błąd wykonania aplikacji.", e);
				// Every failure ends in a RuntimeException here whatever commentError is; the flag
				// only decides whether an activity comment is written first.
				handleError(commentError, applicationContext, e.getMessage());
			}
	}

	private synchronized void lookForFilesAndProceed(ApplicationContext applicationContext, String transactionType, 
			Boolean commentError, Variable packageNo, Variable positionNo) throws ParseException {
		log.debug("Pobieram kontekst procesu.");
		Map<String, Object> processContext = processService.getProcessContext(applicationContext.getProcessId());
		
		log.debug("Pobieram z kontekstu okres księgowy.");
		// The period comes from the context entry okres_ksiegowy; it filters the files searched
		// and names the per-type sequence in getFormattedPackageNo.
		String settlementPeriod =  (String) processContext.get("okres_ksiegowy");
		
		// An empty list means no file exists yet for this type and period, which makes
		// prepareIntegrationFiles start a new package instead of reusing files.
		List<File> foundMatchingFiles = fileGetter.findNewestFilesWithGivenPrefixAndPeriod(FILE_PATH, transactionType, settlementPeriod);

		prepareIntegrationFiles(applicationContext, transactionType, FILE_PATH, 
			foundMatchingFiles, commentError, processContext, packageNo, settlementPeriod, positionNo);
	}

	/**
	 * Jeśli nie znaleziono plików integracyjnych, tworzy nowe pliki i zapisuje do nich dane procesu.
	 * W przypadku gdy takie pliki już istnieją, dopisuje dane procesu do istniejących plików.
	 * Numer paczki i id pozycji przekazywane są do zmiennych procesu.
	 * 
	 * @param applicationContext
	 * @param transactionType
	 * @param filePath
	 * @param foundFiles
	 * @param commentError
	 * @param processContext
	 * @param packageNo
	 * @param settlementPeriod
	 * @param positionNo
	 */
	private void prepareIntegrationFiles(final ApplicationContext applicationContext, final String transactionType, final String filePath, 
			final List<File> foundFiles, final Boolean commentError, 
			final Map<String, Object> processContext, final Variable packageNo, final String settlementPeriod, final Variable positionNo){
		String formattedPackageNo = "";
		PlatformTransactionManager txManager = TransactionManagerFactory.getHibernateTransactionManager();
		TransactionTemplate transactionTemplate = new TransactionTemplate(txManager);
		
		// All numbering and file work runs in one TransactionTemplate callback; a RuntimeException
		// thrown inside makes Spring roll the transaction back and rethrow, so packageNo below is
		// set only after the callback succeeds.
		formattedPackageNo = transactionTemplate.execute(new TransactionCallback<String>() {
			public String doInTransaction(TransactionStatus status) {
				// The same filesExist flag goes to both numbering calls, so the package number and
				// the position id follow the same branch.
				String formattedPackageNo = getFormattedPackageNo(transactionType, !foundFiles.isEmpty(), settlementPeriod);
				Long id = getId(transactionType, !foundFiles.isEmpty(), formattedPackageNo, settlementPeriod);
				// positionNo is written before any file is touched, so it already holds the id
				// even if file creation below fails.
				positionNo.setValue(id);

				if(foundFiles.isEmpty()){
					List<File> newlyCreatedFiles = null;
					try{
						
						// The period passed is read again from the context map; it is the same
						// okres_ksiegowy value as settlementPeriod.
						newlyCreatedFiles = fileSaver.createNewFiles(filePath, formattedPackageNo, (String) processContext.get("okres_ksiegowy"), transactionType);
						fileSaver.saveProcessDataToFiles(newlyCreatedFiles, id, processContext);
					} catch (Exception e){
						// Files are deleted only if createNewFiles returned, so a failure while
						// saving leaves no partly filled new files; handleError then throws, which
						// rolls the transaction back.
						if(newlyCreatedFiles != null)
							fileSaver.deleteFiles(newlyCreatedFiles);
						log.error("Błąd obsługi plików.", e);
						handleError(commentError, applicationContext, e.getMessage());
					}				
				}else{
					// Writing to existing files is outside any try, so an exception here leaves
					// the callback directly and nothing is deleted.
					fileSaver.saveProcessDataToFiles(foundFiles, id, processContext);							
				}
				return formattedPackageNo;
			}
		});
		packageNo.setValue(formattedPackageNo);
	}
	
	/**
	 * Jeśli pliki integracyjne istnieją, zwracany jest numer z sekwencji dla typu transakcji i okresu księgowego.
	 * W przeciwnym przypadku generowany jest nowy numer z rocznej sekwencji,
	 * a sekwencja dla typu transakcji i okresu jest z nią synchronizowana.
	 * 
	 * @param transactionType
	 * @param filesExist
	 * @param settlementPeriod
	 * @return
	 */
	protected String getFormattedPackageNo(String transactionType, boolean filesExist, String settlementPeriod){
		// The yearly sequence is named integracja_ross_ followed by the current calendar year, so
		// each year numbers packages in a separate sequence.
		StringBuilder sequenceName = new StringBuilder("integracja_ross_");
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		sequenceName.append(year);
		
		IntersnackSequenceGenerator generalGenerator =  new IntersnackSequenceGenerator("RRNNNNN", sequenceName.toString(), ServiceFactory.getSequenceService());
		// The per-type sequence name joins transaction type and settlement period with an
		// underscore, e.g. type X and period Y give X_Y.
		IntersnackSequenceGenerator historicPackageGenerator =  new IntersnackSequenceGenerator("RRNNNNN", transactionType + "_" +settlementPeriod, ServiceFactory.getSequenceService());
		
		String generatedNumber = "";
		
		// With existing files the number comes only from the per-type sequence through
		// generate(false); the yearly sequence is not touched.
		if(filesExist){
			log.debug("Plik istnieje");
			generatedNumber  = historicPackageGenerator.generate(false);
		}else{
			log.debug("Plik nie istnieje");
			// For a new package the yearly sequence produces the returned number; the per-type
			// sequence is then advanced and synchronized with the yearly one, so later calls that
			// find these files read their number from it.
			generatedNumber = generalGenerator.generate(true);
			historicPackageGenerator.generate(true);
			historicPackageGenerator.synchronize(sequenceName.toString());
		}
		log.debug("Zwracany sformatowany numer paczki: {}", generatedNumber);
		return generatedNumber;
	}
	
	/**
	 * Zwraca id pozycji z sekwencji o nazwie zbudowanej z numeru paczki.
	 * Jeśli sekwencja nie istnieje, zostaje utworzona.
	 * 
	 * @param transactionType
	 * @param filesExist
	 * @param packageNo
	 * @param settlementPeriod
	 * @return
	 */
	protected Long getId(String transactionType, boolean filesExist, String packageNo, String settlementPeriod){
		Long id = 0l;
		// The position sequence name contains only the package number, so each package has its own
		// series of position ids.
		String sequenceName = buildSequenceName(transactionType, packageNo, settlementPeriod);
		if(filesExist){
			log.debug("Plik istnieje.");
			id = getProperSequence(sequenceName);
		}else{
			log.debug("Plik nie istnieje.");
			// Even without files the position sequence may already exist; it is then read through
			// getProperSequence, including its wrap check.
			if(sequenceService.sequenceExist(sequenceName)){
				log.debug("Sequence istnieje.");
				id = getProperSequence(sequenceName);
			}else{
				log.debug("Sequence nie istnieje.");
				// A newly created sequence is advanced once and its current value returned,
				// without the wrap check of getProperSequence.
				sequenceService.createSequence(sequenceName, 1, 1);
				id = sequenceService.getNextSequenceValue(sequenceName);
				log.debug("NextSquenceValue dla sequenceName: " + sequenceName + " wynosi: " + id);
				id = sequenceService.getCurrentSequenceValue(sequenceName);
				log.debug("CurrentSquenceValue dla sequenceName: " + sequenceName + " wynosi: " + id);
			}
		}
		log.debug("Zwracany id pozycji: {}", id);
		return id;
	}

	private Long getProperSequence(String sequenceName) {
		Long sequence;
		// The id returned is the value read by getCurrentSequenceValue after advancing; the
		// getNextSequenceValue result is only logged.
		sequence = sequenceService.getNextSequenceValue(sequenceName);
		
		log.debug("NextSquenceValue dla sequenceName: " +  sequenceName + " wynosi: " + sequence);
		sequence = sequenceService.getCurrentSequenceValue(sequenceName);
		
		log.debug("CurrentSquenceValue dla sequenceName: " +  sequenceName + " wynosi: " + sequence);
		// Ids are kept at 999 or below: a current value of 999 is returned as is, while 1000
		// resets the sequence and the id is drawn again after the reset.
		if(sequence > 999){
			sequenceService.resetSequence(sequenceName);
			sequence = sequenceService.getNextSequenceValue(sequenceName);
			log.debug("NextSquenceValue po resecie dla sequenceName: " +  sequenceName + " wynosi: " + sequence);
			sequence = sequenceService.getCurrentSequenceValue(sequenceName);
			log.debug("CurrentSquenceValue dla sequenceName: " +  sequenceName + " wynosi: " + sequence);
		}
		return sequence;
	}

	private String buildSequenceName(String transactionType, String packageNo, String settlementPeriod) {
		// Package number N gives the name integracja_ross_pozycja_N.
		StringBuilder sb = new StringBuilder("integracja_ross_pozycja_");
		sb.append(packageNo);
		return sb.toString();
	}
	
	
    /**
     * Zapisuje opis błędu w komentarzu do aktywności
     * Rzuca błąd, żeby zatrzymać wykonanie kolejnych kroków aplikacji
     * 
     * @param commentError
     * @param applicationContext
     * @param errorMsg
     */
    private void handleError(Boolean commentError, ApplicationContext applicationContext, String errorMsg) {
    	// The comment is optional but the throw always happens, so every call ends the step with
    	// an exception.
    	if (commentError) {
    		errorHandler.addComment(applicationContext.getProcessId(), applicationContext.getActivityId(), errorMsg);
    	}
    	throw new RuntimeException(errorMsg);
    }
}
