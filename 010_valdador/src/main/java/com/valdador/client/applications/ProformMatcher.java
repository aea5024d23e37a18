/*
 * Workflow application that sets the boolean proform variable for a process document. definition
 * registers the id, labels and six parameters, and execute receives their values at run time.
 * execute either writes false straight away or calls setProformAccToDBData, which asks
 * DBSynchronizingService for the contractor's proform records and sets true when any of them is
 * marked active. execute catches any failure, and it becomes an activity comment plus a
 * RuntimeException only when commentError is true.
 */
package com.valdador.client.applications;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.application.ErrorMessageToCommentHandler;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.dbexplorer.database.Record;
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

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Application
public class ProformMatcher {

	@Autowired
	DBSynchronizingService dbeService;
	
	@Autowired
	private ErrorMessageToCommentHandler errorHandler;
	
	private static Logger log = LoggerFactory.getLogger(ProformMatcher.class);
		
	@Define
	public void definition(ApplicationDefinitionBuilder builder){
		// The six parameter ids match execute's @Param arguments one to one; documentType is the
		// only one registered without a description key.
		builder.id("proform-matcher")
			.name("application.processdoc.proform-matcher.name")
			.description("application.processdoc.proform-matcher.desc")
			.category(Categories.PROCESS_DOCUMENT)
			.icon(SilkIconPack.INFORMATION)
			.parameter()
				.id("database")
				.name("application.database.defaults.db.name")
				.description("application.database.defaults.db.desc")
				.type(Types.STRING)
				.create()
			.parameter()
				.id("paidProformConnection")
				.name("application.processdoc.proform-matcher.proform-connected-param.name")
				.description("application.processdoc.proform-matcher.proform-connected-param.desc")
				.type(Types.STRING)
				.create()
			.parameter()
				.id("contractorERPNo")
				.name("application.processdoc.proform-matcher.erpno-param.name")
				.description("application.processdoc.proform-matcher.erpno-param.desc")
				.type(Types.STRING)
				.create()
			.parameter()
				.id("proform")
				.name("application.processdoc.proform-matcher.proform-param.name")
				.description("application.processdoc.proform-matcher.proform-param.desc")
				.type(Types.VARIABLE)
				.create()
			.parameter()
				.id("commentError")
				.name("application.database.defaults.comment_error.name")
				.description("application.database.defaults.comment_error.desc")
				.type(Types.BOOLEAN)
				.create()
			.parameter()
				.id("documentType")
				.name("application.processdoc.proform-matcher.document-type-param.name")
				.type(Types.STRING)
				.create();
	}
	
	/**
	 * Dzialanie aplikacji
	 * 
	 * @param applicationContext
	 * @param activityContext
	 * @param database
	 * @param paidProformConnection
	 * @param contractorERPNo
	 * @param proform
	 * @param commentError
	 * @param documentType
	 * @param translator
	 */
	public void execute(ApplicationContext applicationContext, ActivityContextMap activityContext,
			@Param String database, @Param String paidProformConnection, @Param String contractorERPNo, 
			@Param Variable proform, @Param Boolean commentError, @Param String documentType, Translator translator) {
		try{
			log.debug("Wartosc dla parametru 'dotyczy zaplaconej proformy': {}", paidProformConnection);
			// The database lookup runs only when paidProformConnection is neither of the two
			// literals tested here (case-insensitive) and documentType equals the fixed
			// settlement-document string; every other combination writes false without a query,
			// e.g. paidProformConnection "TAK" gives false whatever documentType is.
			if ((paidProformConnection.equalsIgnoreCase("nie")) 
					|| (paidProformConnection.equalsIgnoreCase("tak")) 
					|| (!documentType.equalsIgnoreCase("Faktura rozliczeniowa do faktury proformy"))) {
				log.debug("Zwracam wartosc false.");
				proform.setValue(false);
			}
			else {
				setProformAccToDBData(database, contractorERPNo, proform);
			}
		}catch (Exception e) {
			// With commentError false the exception is dropped, so execute returns normally and
			// proform keeps whatever value was last written, possibly none.
			if (commentError) {
	    		handleError(applicationContext, e.getMessage());
	    	}
		}
	}
	
	private void setProformAccToDBData(String database, String contractorERPNo, Variable proform) {
		List<Record> records = dbeService.getProformData(database, contractorERPNo);

		// Writing false first means an empty result, or records none of which are active, end as
		// false; the loop below can only raise it to true.
		proform.setValue(false);
		if(!records.isEmpty()){
			// The loop does not stop at the first hit; a single record with "tak" in column
			// aktywna, in any case, yields true, and later records cannot reset it.
			for(Record record : records){
				String active = (String) record.get("aktywna");
				if(active.equalsIgnoreCase("tak")){
					log.debug("Odnalazlem aktywna proforme.");
					proform.setValue(true);
				}
			}	
		}
		else {
			log.debug("Nie odnalazlem pasujacych rekordow.");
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
