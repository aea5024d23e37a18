/*
 * Workflow application that decides whether an invoice is accepted, using limits read by a
 * configured database query. execute runs the query through DBSynchronizingService. When data
 * comes back, evaluateReturnedRecord checks the discrepancy against the percentage and amount
 * limits and otherwise falls back to dealWithAdditionalAcceptance, which matches earlier accepters
 * against the listed additional accepters. The outcome is written to the activity variable
 * akceptacja; an empty query result leaves that variable unchanged. Exceptions become an activity
 * comment and a RuntimeException only when commentError is true.
 */
package com.valdador.client.applications;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.application.ErrorMessageToCommentHandler;
import com.valdador.cuf.common.db.DBSynchronizingService;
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

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

@Application
public class WarehouseInvoiceAccepter {
	
	@Autowired
	private DBSynchronizingService dbeService;
	
	@Autowired
	private ErrorMessageToCommentHandler errorHandler;
	
    private static final Logger log = LoggerFactory.getLogger(WarehouseInvoiceAccepter.class);

	@Define
    public void definition(ApplicationDefinitionBuilder builder) {
        // The eight parameter ids match execute's @Param arguments one to one; only queryParams is
        // marked optional.
        builder
        	.id("warehouse-invoice-acceptance")
        	.name("application.database.warehouse_acceptance.name")
        	.description("application.database.warehouse_acceptance.desc")
        	.category(Categories.DATABASE)
        	.icon(SilkIconPack.CAR)
        	.parameter()
	        	.id("database")
	        	.name("application.database.defaults.db.name")
	        	.description("application.database.defaults.db.desc")
	        	.type(Types.STRING)
	        	.create()
	        .parameter()
		        .id("queryTable")
		        .name("application.database.get_querydata.query_table.name")
		        .description("application.database.get_querydata.query_table.desc")
		        .type(Types.STRING)
	            .create()
        	.parameter()
	        	.id("queryName")
	        	.name("application.database.get_querydata.query_name.name")
	        	.description("application.database.get_querydata.query_name.desc")
	        	.type(Types.STRING)
        		.create()
        	.parameter()
        		.id("queryParams")
        		.optional()
        		.name("application.database.get_querydata.query_params.name")
        		.description("application.database.get_querydata.query_params.desc")
        		.type(Types.VARIABLE_ARRAY)
        		.create()
        	.parameter()
        		.id("amount")
        		.name("application.database.get_acceptancedata.amountparam.name")
        		.description("application.database.get_acceptancedata.amountparam.desc")
        		.type(Types.VARIABLE)
        		.create()
        	.parameter()
        		.id("discrepancyAmount")
        		.name("application.database.warehouse_acceptance.descrepancy.name")
        		.description("application.database.warehouse_acceptance.descrepancy.desc")
        		.type(Types.VARIABLE)
        		.create()
        	.parameter()
        		.id("accepters")
        		.name("application.database.get_acceptancedata.accepterstparam.name")
        		.description("application.database.get_acceptancedata.accepterstparam.desc")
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
	 * Akceptuje fakture na podstawie limitow zwroconych przez zapytanie do bazy.
	 * 
	 * @param applicationContext
	 * @param activityContext
	 * @param database
	 * @param queryTable
	 * @param queryName
	 * @param queryParams
	 * @param amount
	 * @param discrepancyAmount
	 * @param accepters
	 * @param commentError
	 * @param translator
	 */
	
	public void execute(ApplicationContext applicationContext, ActivityContextMap activityContext, @Param String database, 
			@Param String queryTable, @Param String queryName, @Param Variable[] queryParams, @Param Double amount, 
			@Param Double discrepancyAmount, @Param String accepters, @Param Boolean commentError, Translator translator) {
		
		try{
			// The result maps column names to lists of values; evaluateReturnedRecord reads only
			// index 0 of each column it needs.
			ListMultimap<String, Object> returnedDbData = dbeService.getRecordsReturnedByQuery(database, queryTable, queryName, queryParams);
				// An empty result skips evaluation entirely, so akceptacja keeps its previous
				// value.
				if(!returnedDbData.isEmpty()){
					evaluateReturnedRecord(activityContext, returnedDbData, accepters, amount, discrepancyAmount);
				}
			} catch(Exception e){
				// With commentError false the exception is swallowed and the step returns
				// normally, possibly without akceptacja having been set.
				if (commentError) {
		    		handleError(applicationContext, e.getMessage());
		    	}
			}
	}
	
	/**
	 * Oblicza procent niezgodnosci z faktury.
	 * Jesli procent niezgodnosci z faktury i laczna kwota niezgodnosci sa mniejsze badz rowne limitom z bazy, faktura zostaje zaakceptowana
	 * Jesli nie, nastepuje sprawdzenie dodatkowej akceptacji.
	 * @param activityContext
	 * @param returnedDbData
	 * @param accepters
	 * @param amount
	 * @param discrepancyAmount
	 */
	
	private void evaluateReturnedRecord(ActivityContextMap activityContext, ListMultimap<String, Object> returnedDbData, String accepters, 
			Double amount, Double discrepancyAmount) {
		// Example: a discrepancy of 50 on an amount of 1000 gives 5.0 percent. In double
		// arithmetic an amount of 0 gives Infinity, or NaN when both are 0, and either fails the
		// <= test against a finite limit, which leads to the additional-acceptance branch.
		Double percentLimitFromProcess = discrepancyAmount * 100.0 / amount;
		
		Double dbPercentLimit = getDoubleValueFromDbField(returnedDbData.get("limit_procentowy").get(0));
		// Both limits must hold: with limit_procentowy 10 and limit_kwotowy 100 the example above
		// is accepted, but 150 on 10000 (1.5 percent) is not, because 150 exceeds 100.
		if(percentLimitFromProcess <= dbPercentLimit && discrepancyAmount <= getDoubleValueFromDbField(returnedDbData.get("limit_kwotowy").get(0))){
			log.debug("*** Procent niezgodności z faktury i łączna kwota niezgodności nie przekraczają wartości z bazy. Akceptacja faktury...");
			activityContext.getVariable("akceptacja").setValue(true);
			log.debug("Faktura została zaakceptowana.");
		} 
		else {
			log.debug("*** Procent niezgodności z faktury i/lub łączna kwota niezgodności przekraczają limity z bazy. Sprawdzanie dodatkowej akceptacji.");
			// The cast expects dodatkowa_akceptacja to hold a String; a null or blank value means
			// there are no additional accepters, so the invoice is rejected.
			String additionalAcceptance = (String) returnedDbData.get("dodatkowa_akceptacja").get(0);
			if(StringUtils.hasText(additionalAcceptance)){
				dealWithAdditionalAcceptance(accepters, additionalAcceptance, activityContext);
			}
			else {
				activityContext.getVariable("akceptacja").setValue(false);
			}
		}
	}
	
	/**
	 * Sprawdza, czy ktorykolwiek z dotychczasowych akceptujacych znajduje sie na liscie dodatkowej akceptacji,
	 * i ustawia wynik w zmiennej akceptacji.
	 * @param previousAccepters
	 * @param additionalAcceptance
	 * @param activityContext
	 */
	
	private void dealWithAdditionalAcceptance(String previousAccepters, String additionalAcceptance, ActivityContextMap activityContext){
		// Both lists are semicolon-separated and compared with case-sensitive equals without
		// trimming, so "a; b" yields the entry " b", which does not match "b".
		String[] prevAcceptersArray = previousAccepters.split(";");
		String[] additionalAccepters = additionalAcceptance.split(";");
		boolean invoiceAccepted = false;
		// The loops run to the end even after a match; a single shared name is enough, e.g.
		// previous "x;y" and additional "y;z" give true.
		for(String accepter : prevAcceptersArray){
			for(String additionalAccepter : additionalAccepters){
				if(accepter.equals(additionalAccepter)){
					invoiceAccepted = true;
					log.debug("*** Dodatkowa akceptacja została spełniona. Faktura została zaakceptowana.");
				}
			}
		}
		if(!invoiceAccepted){
			log.debug("*** Dodatkowa akceptacja nie została spełniona. Faktura nie została zaakceptowana.");
		}
		activityContext.getVariable("akceptacja").setValue(invoiceAccepted);
	}
	
	private double getDoubleValueFromDbField(Object field) {
		// Limit columns may arrive as BigDecimal or Double; any other type fails the cast with
		// ClassCastException, which reaches execute's catch.
		if (field instanceof BigDecimal) {
			return ((BigDecimal) field).doubleValue();
		} else {
			return (Double) field;
		}
	}
	
	 /**
     * Zapisuje opis błędu w komentarzu do aktywności
     * Rzuca błąd, żeby zatrzymać wykonanie kolejnych kroków aplikacji
     * 
     * @param applicationContext
     * @param errorMsg
     */
    private void handleError(ApplicationContext applicationContext, String errorMsg) {
    	// The comment is written before throwing so the message stays on the activity after the
    	// RuntimeException stops the step.
    	errorHandler.addComment(applicationContext.getProcessId(), applicationContext.getActivityId(), errorMsg);
    	throw new RuntimeException(errorMsg);
    }

}
