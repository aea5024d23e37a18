/*
 * Finds a row in pm_cust_dostawcy whose tax_reference matches the given nip with hyphens removed,
 * and copies six of its columns into output variables. execute validates the input and calls
 * getValues, which stores the first matching row in instance fields. execute then copies those
 * fields into the variables, so the fields carry data between the two calls and hold the last
 * lookup's values. A missing nip or no matching row raises IllegalArgumentException, which is
 * logged and turned into an activity comment through CommentHandler, and no variable is set.
 */
package com.valdador.cuf.common.db.application;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.cuf.common.utils.handlers.CommentHandler;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.variable.Variable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Application
public class GetERPFromNIPApplication {
	
	@Autowired
	DBSynchronizingService dbeService;
	/**
	 * Passed to CommentHandler so that lookup failures are recorded on the activity.
	 */
	@Autowired
    private CommentService commentService;
	
	/**
	 * Logs under the GetERPFromNIPApplication category, so its entries appear there in the log
	 * output.
	 */
	private static Logger log = Logger.getLogger(GetERPFromNIPApplication.class);
	/**
	 * Holds vendor_number from the last lookup. It and the five fields below are written by
	 * getValues and read by execute right afterwards.
	 */
	private String erpValue;
	private String sysTaxableCodeValue;
	private String addressValue;
	private String payeeNumberValue;
	private String vendorNameValue;
	private String creditTermsCode;
	


	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder
			.id("erp-from-nip")
			.name("application.erp-from-nip.name")
			.description("application.erp-from-nip.desc")
			.category(Categories.DATABASE)
			.icon(SilkIconPack.DATABASE)
			.parameter()
				.id("dbName")
				.name("application.erp-from-nip.dbName.name")
				.type(Types.STRING)
			.create()
			.parameter()
				.id("nip")
				.name("application.erp-from-nip.nip.name")
				.type(Types.STRING)
			.create()
			.parameter()
				.id("erp")
				.name("application.erp-from-nip.erp.name")
				.type(Types.VARIABLE)
			.create()
			.parameter()
				.id("sys_taxable_code")
				.name("application.erp-from-nip.sys_taxable_code.name")
			    .type(Types.VARIABLE)
			.create()
			.parameter()
				.id("address")
				.name("application.erp-from-nip.address.name") 
			    .type(Types.VARIABLE)
			.create()
			.parameter()
				.id("payee_number")
			    .name("application.erp-from-nip.payee_number.name") 
			    .type(Types.VARIABLE)
			.create() 
			.parameter()
				.id("vendor_name")
			    .name("application.erp-from-nip.vendor_name.name") 
			    .type(Types.VARIABLE)
			.create()
			.parameter()
				.id("credit_terms_code")
			    .name("application.erp-from-nip.credit_terms_code.name") 
			    .type(Types.VARIABLE).optional()
			.create();
	}
	
	public void execute(
			ApplicationContext applicationContext,
			ActivityContextMap activityContext,
			@Param String dbName,
			@Param String nip,
			@Param Variable erp,
			@Param Variable sys_taxable_code,
			@Param Variable address,
			@Param Variable payee_number,
			@Param Variable vendor_name,
			@Param Variable credit_terms_code,
			Translator translator) {
		try {
			// A null or empty nip gets the same message as an unmatched one, so both cases produce
			// the same comment.
			if(nip == null || nip.equals("")) {
				throw new IllegalArgumentException("System Workflow nie odnalazł wpisu dla nr NIP");
			}
			
			// For example, "123-456-78-90" becomes "1234567890" before matching.
			getValues(dbName, nip.replace("-", ""));
			
			erp.setValue(erpValue);
			sys_taxable_code.setValue(sysTaxableCodeValue);
			address.setValue(addressValue);
			payee_number.setValue(payeeNumberValue);
			vendor_name.setValue(vendorNameValue);
			// credit_terms_code is the only optional output and is written only when a variable
			// was supplied.
			if (credit_terms_code != null) {
				credit_terms_code.setValue(creditTermsCode);
			}

		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is handled here, and the handler stores its message as
			// a comment on the current activity.
			log.error(e.getMessage());
			CommentHandler commentHandler = new CommentHandler(commentService, applicationContext.getProcessId(), applicationContext.getActivityId(), e.getMessage());
	        commentHandler.handle();
		}
	}
	
	private void getValues(String dbName, String nip) throws IllegalArgumentException {
		String query = "SELECT vendor_number, sys_taxable_code, address, payee_number, vendor_name, credit_terms_code from pm_cust_dostawcy WHERE tax_reference LIKE ?";
		String[] params = {nip};
		ListMultimap<String, Object> result = dbeService.getRecordsReturnedByQuery(dbName, "pm_cust_dostawcy", query, params);
		
		// A null result and an empty result both count as no supplier; when several rows match,
		// the first is used.
		if (result == null || result.size() == 0) {
			throw new IllegalArgumentException("System Workflow nie odnalazł wpisu dla nr NIP");
		}
		
		erpValue = (String) result.get("vendor_number").get(0);
		sysTaxableCodeValue = (String) result.get("sys_taxable_code").get(0);
		addressValue = (String) result.get("address").get(0);
		payeeNumberValue = (String) result.get("payee_number").get(0);
		vendorNameValue = (String) result.get("vendor_name").get(0);
		// This column is read even when no credit_terms_code variable was given, so the query
		// result must contain it.
		creditTermsCode = (String) result.get("credit_terms_code").get(0);
	}
}
