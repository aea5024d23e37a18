/*
 * Loads one proposal's purchase, purchase-item, reception and invoice rows from DBPurchasesService
 * and turns their columns into parallel lists. The init methods depend on each other's state and
 * must run in this order: initPurchases, initPurchItems, initReceptions (which reads the
 * purchase-item values), initInvoices (which reads the purchItems multimap), then initDifferences.
 * initDifferences maps purchase-item line numbers to reception and invoice positions and computes
 * the purchase-minus-reception differences. The billed-quantity and billed-value getters need
 * those index maps. Rows are held as Guava ListMultimaps keyed by column name and converted
 * through ListUtils.
 */
package com.valdador.cuf.common.invoices;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.db.DBPurchasesService;
import com.valdador.cuf.common.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MatchingContainer {

	/**
	 * Each multimap maps a column name to that column's values in row order; a row is the same
	 * index taken from each column.
	 */
	private ListMultimap<String, Object> purchases;
	private ListMultimap<String, Object> invoices;
	private ListMultimap<String, Object> receptions;
	private ListMultimap<String, Object> purchItems;
	
	/**
	 * Holds purchase-item minus reception for each row that has a matching reception line. Rows
	 * without one are left out, so these lists can be shorter than the purchase-item lists.
	 */
	private List<Double> valuesDifference;
	private List<Double> numbersDifference;

	private List<Double> invoicesValues;
	private List<Double> invoicesNumbers;
	
	private List<Double> purchItemsNumbers;
	private List<Double> purchItemsValues;
	private List<Double> receptionsNumbers;
	private List<Double> receptionsValues;
	
	private List<Long> receptionsLineNumbers;
	private List<Long> purchItemsLineNumbers;
	private List<Long> invoicesLineNumbers;
	/**
	 * For each purchase-item row i, this holds the index of the row with the same line number, or
	 * -1 when none matches; both arrays are built by initDifferences.
	 */
	private int[] realReceptionsIndexes;
	private int[] realInvoicesIndexes;
	private Double kwotaNettoPln;
	/**
	 * Holds the row count of the "ck" column, set in initPurchItems.
	 */
	private int purchItemsLength;
	private String applicant;
	private String description;
	private String erpNumber;
	

	private static Logger log = Logger.getLogger(MatchingContainer.class);
	
	public void initPurchases(DBPurchasesService purchasesDBService, String dbName, String proposalId) throws IllegalArgumentException{
		
		purchases = purchasesDBService.getPurchases(dbName, proposalId);
		// size() counts entries across all columns, so any one value passes this check. The reads
		// below then take each column's first row, and get(0) on an empty column throws
		// IndexOutOfBoundsException.
		if(purchases == null || purchases.size()==0){
			throw new IllegalArgumentException("Nie znaleziono wniosku");
		}  else {
			applicant = ListUtils.objectAsStringList(purchases.get("wnioskujacy")).get(0);
			description = ListUtils.objectAsStringList(purchases.get("opis_wniosku")).get(0);
			// Keeps at most the first 20 characters; for example, a 25-character description
			// becomes its first 20.
			if(description!=null && description.length()>20) {
				description = ListUtils.objectAsStringList(purchases.get("opis_wniosku")).get(0).substring(0, 20);
			}
		}
	}
	
	public void initPurchItems(DBPurchasesService purchasesDBService, String dbName, String proposalId) throws IllegalArgumentException{
			log.debug("Ładowanie tabeli purchItems z bazy danych...");
			purchItems = purchasesDBService.getPurchitems(dbName, proposalId);	
			
			log.debug("Sprawdzanie poprawności liczby wierszy purchItems (wieksze od 0)");
			// The "ck" column decides both whether the proposal has item rows and, below, the
			// stored row count.
			if(purchItems.get("ck").size() == 0) {
				throw new IllegalArgumentException("Liczba wierszy wniosku w tabeli purchItems wynosi 0!");
			}

			purchItemsNumbers = ListUtils.objectAsDoubleList(purchItems.get("ilosc"));
			purchItemsValues = ListUtils.objectAsDoubleList(purchItems.get("wartosc_netto"));
			purchItemsLineNumbers = ListUtils.objectAsLongList(purchItems.get("nr_linii"));

			setPurchItemsLength(ListUtils.objectAsStringList(purchItems.get("ck")).size());
	}
	
	public void initReceptions(DBPurchasesService purchasesDBService, String dbName, String proposalId) throws IllegalArgumentException{
		log.debug("Ładowanie tabeli receptions z bazy danych...");
		receptions = purchasesDBService.getReceptions(dbName, proposalId);
		if(receptions.get("id_wniosku").size() == 0) {
			throw new IllegalArgumentException("Brak odbioru");
		}
		receptionsNumbers = ListUtils.objectAsDoubleList(receptions.get("pozostala_ilosc"));
		receptionsValues = ListUtils.objectAsDoubleList(receptions.get("pozostala_wartosc"));
		receptionsLineNumbers = ListUtils.objectAsLongList(receptions.get("nr_linii"));
		
		// Requires initPurchItems to have run, because purchItemsValues is read here; a row-count
		// mismatch stops loading before any differences are computed.
		if(getPurchItemsValues().size() != getReceptionsValues().size()) {
			throw new IllegalArgumentException("Liczba wierszy w tabeli purchItems nie jest rowna liczbie wierszy w tabeli receptions!");
		}	
	}
	
	public void initInvoices(DBPurchasesService purchasesDBService, String dbName, String proposalId, String journalNumber) throws IllegalArgumentException{

		log.debug("Ładowanie tabeli invoices z bazy danych...");
		invoices = purchasesDBService.getInvoices(dbName, proposalId, journalNumber);
		//linie z purchItems, ktorych brak w invoices, dodaje sie do invoices z wartosciami 0
		log.debug("Sprawdzenie liczby wierszy invoices wzgledem purchItems");
		// Padding happens only when the counts differ. If both tables have the same count but
		// different line numbers, nothing is added and the unmatched rows later map to -1.
		if(purchItems.get("ck").size() != invoices.get("nr_linii").size()) {
			log.debug("Dodawanie pustych wpisów do tabeli invoices(różnica wierszy między tabelami)");
			fillInvoicesWithEmptyLines(proposalId);
		}
		
		invoicesNumbers = ListUtils.objectAsDoubleList(invoices.get("ilosc_z_faktury"));
		invoicesValues = ListUtils.objectAsDoubleList(invoices.get("wartosc_z_faktury"));
		invoicesLineNumbers = ListUtils.objectAsLongList(invoices.get("nr_linii"));
	}

	public void initDifferences() {

		// The reception indexes must exist before loadDifferences, which reads them; the invoice
		// indexes feed getIloscZafakturowana and getWartoscZafakturowana.
		loadRealReceptionsIndexes();
		loadRealInvoicesIndexes();
		loadDifferences();
	}

		
	
	
	//jesli jakas linia z purchitems nie istanieje w invoices to powinniscie byc ja dodac, by po polaczeniu listy tabel mialy taka sama warosc!
	private void fillInvoicesWithEmptyLines(String proposalId) {

		// This is a linear search per line, so the cost grows with the product of both row counts;
		// the inner loop does not stop at the first match.
		for(Object lineNumber : purchItems.get("nr_linii")) {
			log.debug("Wyszukuję linii nr " + lineNumber + " w tabeli invoices");
			boolean lineNumberFound = false;
			for(Object invLineNumber : invoices.get("nr_linii")) {
				// Matching uses equals on the raw objects, so a line number matches only a value
				// of the same boxed type.
				if(lineNumber.equals(invLineNumber)) {
					log.debug("Znaleziono wiersz dla podanego nr linii.");
					lineNumberFound = true;
				}
			}
			
			if(lineNumberFound == false) {
				log.debug("Nie znaleziono wiersza dla podanego nr linii. Dodawanie rekordu o wartosciach 0...");
				invoices.get("nr_linii").add(lineNumber);
				invoices.get("id_wniosku").add(proposalId);
				invoices.get("ilosc_z_faktury").add(0.0);
				invoices.get("wartosc_z_faktury").add(0.0);
				}
		}

	}

	public String getErpNumber() {
		return erpNumber;
	}

	public void setErpNumber(String erpNumber) {
		this.erpNumber = erpNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getApplicant() {
		return applicant;
	}

	public void setApplicant(String applicant) {
		this.applicant = applicant;
	}

	public int[] getRealReceptionsIndexes() {
		return realReceptionsIndexes;
	}

	public void setRealReceptionsIndexes(int[] realReceptionsIndexes) {
		this.realReceptionsIndexes = realReceptionsIndexes;
	}

	public int[] getRealInvoicesIndexes() {
		return realInvoicesIndexes;
	}

	public void setRealInvoicesIndexes(int[] realInvoicesIndexes) {
		this.realInvoicesIndexes = realInvoicesIndexes;
	}





	public List<Long> getPurchItemsLineNumbers() {
		return purchItemsLineNumbers;
	}






	public void setPurchItemsLineNumbers(List<Long> purchItemsLineNumbers) {
		this.purchItemsLineNumbers = purchItemsLineNumbers;
	}






	public List<Long> getInvoicesLineNumbers() {
		return invoicesLineNumbers;
	}






	public void setInvoicesLineNumbers(List<Long> invoicesLineNumbers) {
		this.invoicesLineNumbers = invoicesLineNumbers;
	}






	public List<Long> getReceptionsLineNumbers() {
		return receptionsLineNumbers;
	}






	public void setReceptionsLineNumbers(List<Long> receptionsLineNumbers) {
		this.receptionsLineNumbers = receptionsLineNumbers;
	}

	public List<Double> getValuesDifference() {
		return valuesDifference;
	}

	public void setValuesDifference(List<Double> valuesDifference) {
		this.valuesDifference = valuesDifference;
	}

	public List<Double> getNumbersDifference() {
		return numbersDifference;
	}

	public void setNumbersDifference(List<Double> numbersDifference) {
		this.numbersDifference = numbersDifference;
	}

	public List<Double> getInvoicesValues() {
		return invoicesValues;
	}

	public void setInvoicesValues(List<Double> invoicesValues) {
		this.invoicesValues = invoicesValues;
	}

	public List<Double> getInvoicesNumbers() {
		return invoicesNumbers;
	}

	public void setInvoicesNumbers(List<Double> invoicesNumbers) {
		this.invoicesNumbers = invoicesNumbers;
	}


	public List<Double> getPurchItemsNumbers() {
		return purchItemsNumbers;
	}

	public void setPurchItemsNumbers(List<Double> purchItemsNumbers) {
		this.purchItemsNumbers = purchItemsNumbers;
	}

	public List<Double> getPurchItemsValues() {
		return purchItemsValues;
	}

	public void setPurchItemsValues(List<Double> purchItemsValues) {
		this.purchItemsValues = purchItemsValues;
	}

	public List<Double> getReceptionsNumbers() {
		return receptionsNumbers;
	}

	public void setReceptionsNumbers(List<Double> receptionsNumbers) {
		this.receptionsNumbers = receptionsNumbers;
	}

	public List<Double> getReceptionsValues() {
		return receptionsValues;
	}

	public void setReceptionsValues(List<Double> receptionsValues) {
		this.receptionsValues = receptionsValues;
	}

	public Double getKwotaNettoPln() {
		return kwotaNettoPln;
	}

	public void setKwotaNettoPln(Double kwotaNettoPln) {
		this.kwotaNettoPln = kwotaNettoPln;
	}

	public ListMultimap<String, Object> getPurchases() {
		return purchases;
	}

	public void setPurchases(ListMultimap<String, Object> purchases) {
		this.purchases = purchases;
	}

	public ListMultimap<String, Object> getInvoices() {
		return invoices;
	}

	public void setInvoices(ListMultimap<String, Object> invoices) {
		this.invoices = invoices;
	}

	public ListMultimap<String, Object> getReceptions() {
		return receptions;
	}

	public void setReceptions(ListMultimap<String, Object> receptions) {
		this.receptions = receptions;
	}

	public ListMultimap<String, Object> getPurchItems() {
		return purchItems;
	}

	public void setPurchItems(ListMultimap<String, Object> purchItems) {
		this.purchItems = purchItems;
	}

	public int getPurchItemsLength() {
		return purchItemsLength;
	}

	public void setPurchItemsLength(int purchItemsLength) {
		this.purchItemsLength = purchItemsLength;
	}
	

	private void loadDifferences() throws IllegalArgumentException {
		calcNumbersDifference();
		log.debug("Rozmiar numbers = " + numbersDifference.size());
		
		calcValuesDifference();
		log.debug("Rozmiar values = " + valuesDifference.size());
		// Both lists skip the same unmatched rows, so their sizes differ only when the
		// purchase-item quantity and value lists differ in length.
		if(numbersDifference.size()!= valuesDifference.size()) {
			throw new IllegalArgumentException("Rozmiar tabel: a) różnicą między liczbą zamówień a liczbą odbiorów i b)różnicą między wartością zamówień a wartością odbiorów - są różne.");
		}	
	}

	private void calcNumbersDifference() {
		List<Double> result = new ArrayList<Double>();
		log.debug("Odliczam zamówienia");
		for(int i=0;i<purchItemsNumbers.size();i++) {
			int j=realReceptionsIndexes[i];
			log.debug("Rozmiar purchItems: " + purchItemsLineNumbers.size());
			log.debug("Rozmiar receptionsNumbers: " + receptionsNumbers.size());
			log.debug("Wiersz i: " + i + " Wiersz j: " + j);
			// A row with no reception (-1) adds nothing, so later entries shift left and no longer
			// sit at their purchase-item position. Example: purchase quantities 10 and 8, with a
			// remaining reception quantity of 4 for the first row and no reception for the second,
			// give [6.0].
			if(j!=-1) {
				// Both operands are unboxed, so a null cell throws NullPointerException here.
				Double subResult = purchItemsNumbers.get(i) - receptionsNumbers.get(j);
				result.add(subResult);		
			}
		}
		
		numbersDifference = result;
	}
	
	private void calcValuesDifference() throws IllegalArgumentException {
		List<Double> result = new ArrayList<Double>();
		log.debug("Odliczam zamówienia");
		for(int i=0;i<purchItemsValues.size();i++) {		
			int j=realReceptionsIndexes[i];
			if(j!=-1) {
				Double subResult = purchItemsValues.get(i) - receptionsValues.get(j);
				result.add(subResult);
			}		
		}
		
		valuesDifference = result;
	}

	private void loadRealInvoicesIndexes() {
		realInvoicesIndexes = new int[purchItemsLineNumbers.size()];
		for(int i=0;i<purchItemsLineNumbers.size();i++) {
			int value = -1;
			for(int j=0;j<invoicesLineNumbers.size();j++) {
				// There is no break, so when a line number appears more than once the last
				// matching position wins; the value stays -1 when nothing matches.
				if(invoicesLineNumbers.get(j).equals(purchItemsLineNumbers.get(i))){
		    		value = j;
		    	}
			}
			realInvoicesIndexes[i] = value; 
		}
	}
	
	private void loadRealReceptionsIndexes() {
		realReceptionsIndexes = new int[purchItemsLineNumbers.size()];
		for(int i=0;i<purchItemsLineNumbers.size();i++) {
			int value = -1;
			for(int j=0;j<receptionsLineNumbers.size();j++) {
				if(receptionsLineNumbers.get(j).equals(purchItemsLineNumbers.get(i))){
		    		value = j;
		    	}
			}
			realReceptionsIndexes[i] = value; 
		}
	}
	
	

	/**
	 * Builds one entry per purchase-item row, in purchase-item order. It takes the invoice
	 * quantity through realInvoicesIndexes and uses 0.0 when the row has no invoice line, so
	 * initDifferences must run first.
	 */
	public List<Double> getIloscZafakturowana() {
		List<Double> iloscZafakturowana = new ArrayList<Double>();
		log.debug("purchItemsValues.size = " + purchItemsValues.size());
	    for(int i=0;i<purchItemsValues.size();i++) {
	    	int j = realInvoicesIndexes[i];
	    	if(j==-1) {
	    		iloscZafakturowana.add(0.0);
	    	} else {
	    		iloscZafakturowana.add(invoicesNumbers.get(j));
	    	}
	    }
	    
	    return iloscZafakturowana;
	}
	
	/**
	 * Uses the same mapping as getIloscZafakturowana but for invoice values, building a new list
	 * on each call.
	 */
	public List<Double> getWartoscZafakturowana() {
	    List<Double> wartoscZafakturowana = new ArrayList<Double>();
	    for(int i=0;i<purchItemsValues.size();i++) { 	    	
	    	int j = realInvoicesIndexes[i];
	    	if(j==-1) {
	    		wartoscZafakturowana.add(0.0);
	    	} else {
	    		wartoscZafakturowana.add(invoicesValues.get(j));
	    	}
	    }
	    
	    return wartoscZafakturowana;
	    
	}

}
