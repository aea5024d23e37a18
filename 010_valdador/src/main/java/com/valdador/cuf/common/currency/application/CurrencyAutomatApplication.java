/*
 * Converts invoice amounts given in a foreign currency, using a rate read from a database table.
 * The framework builds the application from definition() and then calls execute() with the
 * declared parameters. execute() asks getRate() for the rate on the invoice date, which steps back
 * one day at a time until the table has a row. It divides the net and gross amounts by that rate
 * and writes the rate and both results into the three output variables. The injected
 * DBSynchronizingService runs the lookups, and the class keeps no state between calls.
 */
package com.valdador.cuf.common.currency.application;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import java.math.BigDecimal;

import org.apache.commons.lang.NullArgumentException;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;

@Application
public class CurrencyAutomatApplication {
	
	@Autowired
	DBSynchronizingService dbeService;
	
    private static Logger log = Logger.getLogger(CurrencyAutomatApplication.class);
	
    /**
     * Bounds the search: getRate tries the invoice date and the 99 days before it, one query each,
     * so at most 100 queries run before it gives up.
     */
    private static int MAX_DAYS_BEFORE = 100;
    /**
     * The first ? receives the date as a yyyy-MM-dd string and the second the currency code,
     * matching the order of params in getRate.
     */
    private static String CURRENCY_QUERY = "SELECT sys_currency_rate FROM pm_cust_kursy WHERE sys_rate_valid_from = ? AND sys_currency_from = ?";

	
	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		// The three VARIABLE parameters are outputs that execute() writes to; the five others are
		// inputs it reads. The ids line up with the @Param arguments of execute().
		builder.id("currency-automat")
			   .name("application.currency-automat.name")
			   .description("application.currency-automat.desc")
			   .category(Categories.USER)
			   .icon(SilkIconPack.USER)
			   .parameter()
			   .id("dbName")
			   .name("application.currency-automat.dbName.name")
			   .type(Types.STRING)
			   .create()
			   .parameter()
			   .id("factureDate")
			   .name("application.currency-automat.factureDate.name")
			   .type(Types.DATE)
			   .create()
			   .parameter()
			   .id("currency")
			   .name("application.currency-automat.currency.name")
			   .type(Types.STRING)
			   .create()
			   .parameter()
			   .id("nettoInCurrency")
			   .name("application.currency-automat.nettoInCurrency.name")
			   .description("application.currency-automat.nettoInCurrency.desc")
			   .type(Types.FLOAT)
			   .create()
			   .parameter()
			   .id("bruttoInCurrency")
			   .name("application.currency-automat.bruttoInCurrency.name")
			   .description("application.currency-automat.bruttoInCurrency.desc")
			   .type(Types.FLOAT)
			   .create()
			   .parameter()
			   .id("rate")
			   .name("application.currency-automat.rate.name")
			   .description("application.currency-automat.rate.desc")
			   .type(Types.VARIABLE)
			   .create()
			   .parameter()
			   .id("nettoPLN")
			   .name("application.currency-automat.nettoPLN.name")
			   .description("application.currency-automat.nettoPLN.desc")
			   .type(Types.VARIABLE)
			   .create()
			   .parameter()
			   .id("bruttoPLN")
			   .name("application.currency-automat.bruttoPLN.name")
			   .description("application.currency-automat.bruttoPLN.desc")
			   .type(Types.VARIABLE)
			   .create();
		
	}
	
	public void execute(ApplicationContext context, @Param String dbName, @Param LocalDate factureDate, @Param String currency, @Param Double nettoInCurrency, @Param Double bruttoInCurrency,
			@Param Variable rate, @Param Variable nettoPLN, @Param Variable bruttoPLN, Translator translator) throws Exception {
		
		log.trace("Currency Application");
		
		try {
		    Double rateValue = this.getRate(factureDate, currency, dbName);
		    
		    // getRate returns 0.0 when no rate is found, so this check turns a missing rate into
		    // an error. It also keeps the divisions below from producing Infinity or NaN.
		    if (rateValue == null || rateValue.equals(0.0)) {
		    	throw new NullArgumentException("Błąd. Pobrany kurs jest rowny null / 0.0!");
		    }
		    
		    // The amount is divided by the rate, not multiplied: nettoInCurrency 100.0 with a rate
		    // of 4.0 gives 25.0. A null amount fails here with a NullPointerException on unboxing,
		    // which the catch logs and rethrows.
		    Double nettoPLNValue = nettoInCurrency / rateValue;
		    Double bruttoPLNValue = bruttoInCurrency / rateValue;
		    
		    // The outputs are written only after both results are computed, so any error leaves
		    // all three variables untouched.
		    rate.setValue(rateValue);
		    nettoPLN.setValue(nettoPLNValue);
		    bruttoPLN.setValue(bruttoPLNValue);
		    
		} catch (Exception ex) {
			// The exception is logged with its stack trace and rethrown unchanged, so the caller
			// still sees the original exception type.
			log.error(ex.getMessage(), ex);
			throw ex;
		}
		

	}
	
	/**
	 * Returns the rate for the currency on the given date, or on the nearest earlier date that has
	 * a row. It returns 1.0 for PLN and 0.0 when none of the 100 dates has a row.
	 */
	private Double getRate(LocalDate factureDate, String currency, String dbName) {

		// returned when no rate is found within MAX_DAYS_BEFORE days
		Double rate = 0.0;
        // Only a null dbName is rejected here, while currency must also be non-empty.
        if (factureDate == null || currency == null || currency.isEmpty() || dbName == null) {
            throw new IllegalArgumentException("Przekazane argumenty są puste!");
        }
        else {
            // The comparison is case-sensitive, so "pln" goes to the database lookup instead.
            if (currency.equals("PLN")) {
                return 1.0;
            }
            else {
                log.debug("Pobranie kursu waluty dla " + currency);
                log.debug("Data faktury " + factureDate.toString());

                for (int i = 0; i < MAX_DAYS_BEFORE; i++) {

                    // The date is reformatted on every pass because factureDate moves back one day
                    // at the end of each iteration. LocalDate is immutable and minusDays returns a
                    // new value, so only the local parameter changes.
                    String day = factureDate.toString("yyyy-MM-dd");

                    log.debug("Szukanie dla dnia: " + day);

                    String[] params = { day, currency };
                    
                    // A null or empty multimap means no row exists for that day, and the loop
                    // moves on.
                    ListMultimap<String, Object> result = dbeService.getRecordsReturnedByQuery(dbName, "pm_cust_kursy", CURRENCY_QUERY, params);

                    if (result == null || result.size() == 0) {
                        // test kolejny dzien
                    }                        
                    else {
                        // uzyskano wynik
                    	BigDecimal bdResult = (BigDecimal) result.get("sys_currency_rate").get(0);
                    	// If several rows match, only the first sys_currency_rate value is used.
                    	// The cast expects the column to arrive as BigDecimal; any other type
                    	// throws ClassCastException.
                    	return bdResult.doubleValue();
                    }
                    // -1 dzien
                    factureDate = factureDate.minusDays(1);
                }
            }
        }
        

		// This line is reached only after every day in the window came back empty, and execute
		// treats the 0.0 as an error.
		return rate;
	}

}
