/*
 * Runs an invoice-matching step for one proposal, read from the database named by dbName, and
 * writes the outcome into workflow variables. execute fills a MatchingContainer in a fixed order:
 * purchases, items, receptions and invoices, then the amount, the ERP number and the differences.
 * It compares the container with a MatchingComparator and lets MatchingService choose the result
 * string. For the three matching results, MatchingTableService builds a TablesContainer whose
 * tables MatchingSetter writes out. Some known IllegalArgumentException messages become result
 * values; any other is recorded as a process comment and rethrown.
 */
package com.valdador.cuf.common.invoices.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.application.ErrorMessageToCommentHandler;
import com.valdador.cuf.common.db.DBPurchasesService;
import com.valdador.cuf.common.invoices.MatchingComparator;
import com.valdador.cuf.common.invoices.MatchingContainer;
import com.valdador.cuf.common.invoices.MatchingService;
import com.valdador.cuf.common.invoices.MatchingSetter;
import com.valdador.cuf.common.invoices.MatchingTableService;
import com.valdador.cuf.common.invoices.TablesContainer;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Application
public class MatchingInvoices {

	private static Logger log = Logger.getLogger(MatchingInvoices.class);

	/**
	 * Passed to every init call on MatchingContainer, together with dbName and proposalId.
	 */
	@Autowired
	private DBPurchasesService purchasesDBService;
	/**
	 * Used only by addErrorComment, to attach an exception message to the current process and
	 * activity.
	 */
	@Autowired
	private ErrorMessageToCommentHandler errorHandler;

	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder.id("matching-invoices").name("application.matching-invoices.name")
				.description("application.matching-invoices.desc").category(Categories.DATABASE).icon(SilkIconPack.DATABASE)
				.parameter().id("dbName").name("application.matching-invoices.dbName.name")
				.type(Types.STRING).create()
				.parameter().id("proposalId").name("application.matching-invoices.proposalId.name")
				.type(Types.STRING).create()
				.parameter().id("kwotaNettoPln").name("application.matching-invoices.kwotaNettoPln.name")
				.type(Types.FLOAT).create()
				.parameter().id("orderTableColumns").name("application.matching-invoices.orderTableColumns.name")
				.description("application.matching-invoices.orderTableColumns.desc")
				.type(Types.VARIABLE_ARRAY).create()
				.parameter().id("detailsTableColumns").name("application.matching-invoices.detailsTableColumns.name")
				.description("application.matching-invoices.detailsTableColumns.desc")
				.type(Types.VARIABLE_ARRAY).create()
				.parameter().id("iloscZFaktury")
				.name("application.matching-invoices.iloscZFaktury.name").type(Types.VARIABLE)
				.create()
				.parameter().id("wartoscZFaktury").name("application.matching-invoices.wartoscZFaktury.name")
				.type(Types.VARIABLE).create()
				.parameter().id("matchingResultVariable").name("application.matching-invoices.matchingResultVariable.name")
				.description("application.matching-invoices.matchingResultVariable.desc")
				.type(Types.VARIABLE).create()
				.parameter().id("applicant").name("application.matching-invoices.applicant.name")
				.type(Types.VARIABLE).create()
				.parameter().id("assigmentTableColumns").name("application.matching-invoices.assigmentTableColumns.name")
				.description("application.matching-invoices.assigmentTableColumns.desc")
				.type(Types.VARIABLE_ARRAY).optional().create()
				.parameter().id("journalNumber").name("application.matching-invoices.journalNumber.name")
				.type(Types.STRING).create()
				.parameter().id("description").name("application.matching-invoices.description.name")
				.type(Types.VARIABLE).create()
				.parameter().id("erpNumber").name("application.matching-invoices.erpNumber.name").optional()
				.type(Types.STRING).create();
	}

	public void execute(ApplicationContext applicationContext, ActivityContextMap activityContext,
			@Param String dbName, @Param String proposalId, @Param Double kwotaNettoPln, @Param Variable[] orderTableColumns,
			@Param Variable[] detailsTableColumns, @Param Variable iloscZFaktury, @Param Variable wartoscZFaktury,
			@Param Variable matchingResultVariable, @Param Variable applicant, @Param Variable[] assigmentTableColumns,
			@Param String journalNumber, @Param Variable description, @Param String erpNumber, Translator translator) {
		// Declared outside the try so the catch can still write the applicant. It stays empty if
		// the failure comes before getApplicant is reached.
		String applicantValue = "";
		try {
			// Throws IllegalArgumentException for an empty dbName or proposalId. The catch below
			// turns the empty-id case into a negative result and reports the empty-name case as an
			// error.
			this.checkParameters(dbName, applicationContext, proposalId, kwotaNettoPln, erpNumber);
			MatchingContainer matchingContainer = new MatchingContainer();
			matchingContainer.initPurchases(this.purchasesDBService, dbName, proposalId);
			// The applicant is read right after initPurchases, before the later init calls. That
			// way the 'Brak odbioru' branch of the catch can pass it on if one of those calls
			// throws that message.
			applicantValue = matchingContainer.getApplicant();
			matchingContainer.initPurchItems(this.purchasesDBService, dbName, proposalId);
			matchingContainer.initReceptions(this.purchasesDBService, dbName, proposalId);
			matchingContainer.initInvoices(this.purchasesDBService, dbName, proposalId, journalNumber);
			matchingContainer.setKwotaNettoPln(kwotaNettoPln);
			matchingContainer.setErpNumber(erpNumber);
			matchingContainer.initDifferences();
			MatchingComparator matchingComparator = new MatchingComparator(matchingContainer);
			matchingComparator.compare();
			MatchingService matchingService = new MatchingService();
			matchingService.setInvoicesComparator(matchingComparator);
			matchingService.setInvoicesContainer(matchingContainer);
			MatchingTableService matchingTableService = new MatchingTableService(matchingContainer, matchingComparator);
			MatchingSetter matchingSetter = new MatchingSetter(matchingResultVariable, orderTableColumns, detailsTableColumns,
					iloscZFaktury, wartoscZFaktury, assigmentTableColumns, applicant, description);
			matchingService.calcMatchingType();
			String matchingResult = matchingService.getMatchingResult();
			// The result is written straight away and again at the end, so the variable already
			// holds it if a later table step throws.
			matchingSetter.setMatchingResult(matchingResult);
			// Tables are built and written only for these three results. Any other result goes
			// straight to writing the result, applicant and description.
			if (matchingResult.equals("matchowanie") || matchingResult.equals("matchowanie 1:1")
					|| matchingResult.equals("matchowanie 1:1JEDEN WIERSZ")) {

				// getTables receives the raw result, so it can still tell the single-row variant
				// from plain 'matchowanie 1:1'. The result is rewritten only after the tables are
				// built.
				TablesContainer tablesContainer = matchingTableService.getTables(matchingResult);

				log.debug("Ustawiam tabel\u0119 zam\u00f3wie\u0144");
				matchingSetter.setPurchaseTable(tablesContainer.getPurchaseTable());
				log.debug("Ustawiam tabel\u0119 szczeg\u00f3\u0142\u00f3w zam\u00f3wie\u0144");
				matchingSetter.setDetailsTable(tablesContainer.getPurchaseDetailsTable());
				// The assignment table is written only when at least one assignment column
				// variable is supplied.
				if (assigmentTableColumns.length > 0) {
					log.debug("Ustawiam tabel\u0119 dekret\u00f3w");
					matchingSetter.setAssignmentTable(tablesContainer.getAssignmentTable());
				}
			}
			// the single-row variant is reported as a plain 1:1 match
			if (matchingResult.equals("matchowanie 1:1JEDEN WIERSZ")) {
				matchingResult = "matchowanie 1:1";
			}
			log.debug("Ustawiam wynik matchowania: " + matchingResult);
			matchingSetter.setMatchingResult(matchingResult);
			log.debug("Ustawiam wnioskuj\u0105cego");
			// Applicant and description come from the container and are written for every result,
			// not only the matched ones.
			matchingSetter.setApplicant(matchingContainer.getApplicant());
			log.debug("Ustawiam opis");
			matchingSetter.setDescription(matchingContainer.getDescription());
		} catch (IllegalArgumentException ex) {
			// An empty proposal id from checkParameters, or a 'Nie znaleziono wniosku' message,
			// goes to the else branch. That branch logs the message and stores the negative
			// matching result instead of failing.
			if (!ex.getMessage().equals("Puste Id wniosku") && !ex.getMessage().equals("Nie znaleziono wniosku")) {
				// 'Brak odbioru' is not treated as an error. It sets the result to 'brak odbioru',
				// writes whatever applicant was read, and execute returns normally.
				if (ex.getMessage().equals("Brak odbioru")) {
					matchingResultVariable.setValue("brak odbioru");
					applicant.setValue(applicantValue);
				}
				else this.addErrorComment(ex, applicationContext);
			} else {
				log.debug(ex.getMessage());
				matchingResultVariable.setValue("Negatywne automatyczne parowanie/matchowanie");
			}
		}
	}

	/**
	 * dbName and proposalId must be non-null, because equals is called on them. kwotaNettoPln and
	 * erpNumber are only logged, and String.valueOf logs a null amount as 'null'.
	 */
	private void checkParameters(String dbName, ApplicationContext applicationContext, String proposalId, Double kwotaNettoPln,
			String erpNumber) {
		if (dbName.equals(""))
			throw new IllegalArgumentException("Nazwa bazy danych jest pusta!");
		else
			log.debug("Nazwa bazy danych: " + dbName);
		if (proposalId.equals(""))
			throw new IllegalArgumentException("Puste Id wniosku");
		else
			log.debug("Id wniosku to: " + proposalId);
		log.debug("Kwota netto: " + String.valueOf(kwotaNettoPln));
		log.debug("Przekazany erpNumber to:" + erpNumber);
	}
	/**
	 * Adds the message as a comment on the current process and activity, then rethrows the same
	 * exception. A call to it therefore always ends the caller with that exception.
	 */
	private void addErrorComment(IllegalArgumentException ex, ApplicationContext applicationContext) {
		log.debug(ex.getMessage());
		this.errorHandler.addComment(applicationContext.getProcessId(), applicationContext.getActivityId(), ex.getMessage());
		throw ex;
	}
}
