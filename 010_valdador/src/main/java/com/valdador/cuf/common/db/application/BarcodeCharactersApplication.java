/*
 * Reads the first two characters of a barcode and looks each one up. The first character finds a
 * plant name in pm_cust_zaklad, and the second finds a company name and ERP id in pm_cust_spolki.
 * The results and the two raw characters are written into output variables. execute validates the
 * barcode, runs getZaklad and then getSpolka, and sets variables only after both lookups return.
 * An IllegalArgumentException from validation or from either lookup is logged and swallowed, so no
 * variable is set in that case.
 */
package com.valdador.cuf.common.db.application;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.Categories;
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

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Aplikacja pobierająca z bazy nazwę zakładu (wg pierwszego znaku kodu kreskowego)
 * oraz nazwę i id ERP spółki (wg drugiego znaku kodu kreskowego).
 * Dla kodu "elektroniczny" nie ustawia żadnych zmiennych.
 */

@Application
public class BarcodeCharactersApplication {
	
	/**
	 * Runs both lookups against the database named by dbName.
	 */
	@Autowired
	DBSynchronizingService dbeService;
	
	private static Logger log = Logger.getLogger(BarcodeCharactersApplication.class);


	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder
			.id("barcode-characters-app")
			.name("application.barcode-characters-app.name")
			.description("application.barcode-characters-app.desc")
			.category(Categories.DATABASE)
			.icon(SilkIconPack.DATABASE)
			.parameter()
				.id("dbName")
				.name("application.barcode-characters-app.dbName.name")
				.type(Types.STRING)
			.create()
			.parameter()
				.id("barcode")
				.name("application.barcode-characters-app.barcode.name")
				.type(Types.STRING)
			.create()
			.parameter()
				.id("zaklad")
				.name("application.barcode-characters-app.zaklad.name")
				.type(Types.VARIABLE)
			.create()
			.parameter()
				.id("spolka")
				.name("application.barcode-characters-app.spolka.name")
				.type(Types.VARIABLE)
			.create()
			.parameter()
				.id("zakladSymbol")
				.name("application.barcode-characters-app.zakladSymbol.name")
			    .type(Types.VARIABLE)
			.create()
			.parameter()
				.id("spolkaSymbol")
				.name("application.barcode-characters-app.spolkaSymbol.name") 
			    .type(Types.VARIABLE)
			.create()
			.parameter()
				.id("id_erp")
			    .name("id_erp") 
			    .type(Types.VARIABLE)
			.create();
	}
	
	public void execute(
			ApplicationContext applicationContext,
			ActivityContextMap activityContext,
			@Param String dbName,
			@Param String barcode,
			@Param Variable zaklad,
			@Param Variable spolka,
			@Param Variable zakladSymbol,
			@Param Variable spolkaSymbol,
			@Param Variable id_erp,
			Translator translator) {
		try {
			// Both charAt(0) and charAt(1) are read below, so anything shorter than two characters
			// is rejected; a one-character code such as "A" would otherwise fail at charAt(1).
			if(barcode == null || barcode.length() < 2) {
				throw new IllegalArgumentException("Nieprawidłowy kod kreskowy!");
			}
			
			// "elektroniczny" passes the length check, but it skips the lookups entirely, and none
			// of the five variables is touched.
			if (!barcode.equals("elektroniczny")) {
				// Both lookups complete before any setValue, so a failing company lookup also
				// leaves the plant variable unset.
				String zakladFromDB = getZaklad(dbName, barcode.charAt(0));
				String[] spolkaFromDB = getSpolka(dbName, barcode.charAt(1));
				
				zaklad.setValue(zakladFromDB);
				spolka.setValue(spolkaFromDB[0]);
				id_erp.setValue(spolkaFromDB[1]);
				
				// For a barcode starting "K3", zakladSymbol becomes "K" and spolkaSymbol becomes
				// "3".
				zakladSymbol.setValue(barcode.substring(0, 1));
				spolkaSymbol.setValue(barcode.substring(1, 2));
			}
			
		} catch (IllegalArgumentException e) {
			// Only the message is logged; the activity ends normally without reporting the invalid
			// code further.
			log.error(e.getMessage());
		}
	}
	
	private String getZaklad(String dbName, char symbol) {
		
		String query = "SELECT nazwa from pm_cust_zaklad WHERE symbol LIKE ?";
		String[] params = {Character.toString(symbol)};
		ListMultimap<String, Object> result = dbeService.getRecordsReturnedByQuery(dbName, "pm_cust_zaklad", query, params);
		// An empty "nazwa" column means no matching row; when several rows match, only the first
		// is used.
		if (result.get("nazwa").isEmpty()) {
			throw new IllegalArgumentException("Nieprawidłowy kod kreskowy!");
		}
		String zaklad = (String) result.get("nazwa").get(0);

		return zaklad;
	}
	
	private String[] getSpolka(String dbName, char symbol) {
		
		String query = "SELECT nazwa, id_erp from pm_cust_spolki WHERE symbol LIKE ?";
		String[] params = {Character.toString(symbol)};
		ListMultimap<String, Object> result = dbeService.getRecordsReturnedByQuery(dbName, "pm_cust_spolki", query, params);
		if (result.get("nazwa").isEmpty()) {
			throw new IllegalArgumentException("Nieprawidłowy kod kreskowy!");
		}
		// Element 0 holds the company name and element 1 the ERP id, and execute reads them in
		// that order.
		String[] spolka = new String[2];
		spolka[0] = (String) result.get("nazwa").get(0);
		spolka[1] = (String) result.get("id_erp").get(0);
		

		return spolka;
	}
}
