/*
 * Classifies each purchase-item row of a MatchingContainer three ways and keeps the results for
 * later queries. compare() must run first. It sizes the three result arrays and resets both
 * "smaller" counters. Then, for each row index, it checks for nulls and records three results:
 * invoice vs purchase item, invoice vs the purchase-minus-reception difference, and reception vs
 * purchase item. Every list is read by the same position i. The query methods and isNoReception
 * only read the stored arrays and counters.
 */
package com.valdador.cuf.common.invoices;

import org.apache.log4j.Logger;

public class MatchingComparator {

	/**
	 * A row gets WIEKSZE when the left side's quantity or value is larger, ROWNE when either one
	 * is equal, and MNIEJSZE otherwise.
	 */
	private enum ComparsionTypes {WIEKSZE, MNIEJSZE, ROWNE}
	
	private static Logger log = Logger.getLogger(MatchingComparator.class);
	
	MatchingContainer invoicesContainer;
	/**
	 * Both counters are reset to zero at the start of each compare() call and raised only in the
	 * MNIEJSZE branches.
	 */
	private int smallerThanDifferenceNumber;
	private int smallerThanPurchItemsNumber;
	
	/**
	 * Indexed by purchase-item row and filled by compare(); these arrays stay null until then, so
	 * the query methods need compare() to have run.
	 */
	private ComparsionTypes[] invoicesWithDifferenceComparsion;
	private ComparsionTypes[] invoicesWithPurchItemsComparsion;
	private ComparsionTypes[] receptionsWithPurchItemsComparsion;

	
	public MatchingComparator(MatchingContainer invoicesContainer) {
		this.invoicesContainer = invoicesContainer;
	}
	
	
	//numery difference numer_linii, invoices, purchItems w tych samych pozycjach.
	public void compare() throws IllegalArgumentException {
			
		
		// The loop below writes index i for every purchase-item row, so this array and the
		// difference lists need at least that many entries.
		invoicesWithDifferenceComparsion = new ComparsionTypes[invoicesContainer.getNumbersDifference().size()];
		invoicesWithPurchItemsComparsion = new ComparsionTypes[invoicesContainer.getPurchItemsNumbers().size()];
		receptionsWithPurchItemsComparsion = new ComparsionTypes[invoicesContainer.getPurchItemsNumbers().size()];
		log.debug("Rozmiary:");
		log.debug("invoicesNumbers - " + invoicesContainer.getInvoicesNumbers().size());
		log.debug("invoicesValues - " + invoicesContainer.getInvoicesValues().size());
		log.debug("numbersDifference - " + invoicesContainer.getNumbersDifference().size());
		log.debug("valuesDifference - " + invoicesContainer.getValuesDifference().size());
		smallerThanDifferenceNumber=0;
		smallerThanPurchItemsNumber=0;
		// Nulls are checked before any comparison, so an empty cell in the four checked lists
		// raises IllegalArgumentException with a column-specific message rather than failing on
		// unboxing.
		for(int i=0;i<invoicesContainer.getPurchItemsNumbers().size();i++) {
			this.catchNulls(i);
			log.debug("Porównuję wartości invoices z purchItems");
			this.compareInvoiceWithPurchItems(i);
			log.debug("Porównuję wartości invoices z różnicą purchItems - receptions");
			this.compareInvoiceWithDifference(i); 
			log.debug("Porównuję wartości purchItems z receptions");
			this.compareReceptionsWithPurchItems(i);
			
		}
		
	}
	
	private void compareReceptionsWithPurchItems(int i) {
		// "Larger" is tested before "equal", and each test ORs quantity with value. Example:
		// reception 5/120 against purchase 5/100 is WIEKSZE; 5/80 against 5/100 is ROWNE because
		// the quantities match; 3/80 against 5/100 is MNIEJSZE.
		if(this.isReceptionsLargerThanPurchItems(i) == true) {
			log.debug("Wiersz"+i+" ma wieksze wartosci invoices niz purchItems.");
			receptionsWithPurchItemsComparsion[i] = ComparsionTypes.WIEKSZE; 
		} else if(this.isReceptionsEqualToPurchItems(i) == true) {
			log.debug("Wiersz"+i+" ma takie same wartosci invoices jak purchItems.");
			receptionsWithPurchItemsComparsion[i] = ComparsionTypes.ROWNE; 
		} else {
			log.debug("Wiersz"+i+" ma mniejsze wartosci invoices niz purchItems.");
			receptionsWithPurchItemsComparsion[i] = ComparsionTypes.MNIEJSZE; 
		}		
	}
	
	private boolean isReceptionsEqualToPurchItems(int i) {
		// Double.equals compares exactly, so values that differ only by rounding do not count as
		// equal.
		return invoicesContainer.getReceptionsNumbers().get(i).equals(invoicesContainer.getPurchItemsNumbers().get(i)) || invoicesContainer.getReceptionsValues().get(i).equals(invoicesContainer.getPurchItemsValues().get(i));
	}

	private boolean isReceptionsLargerThanPurchItems(int i) {
		return invoicesContainer.getReceptionsNumbers().get(i) > invoicesContainer.getPurchItemsNumbers().get(i) || invoicesContainer.getReceptionsValues().get(i) > invoicesContainer.getPurchItemsValues().get(i);
	}


	/**
	 * Rows where the reception equals the purchase item are skipped whatever their invoice. The
	 * method returns false at the first other row whose invoice is below the difference. It needs
	 * compare() first and returns true when there are no rows.
	 */
	public boolean isNoReception() {
		log.debug("Porownuje czy wszystkie linie A) sa rowne jako purchItems : receptions LUB B) suma receptions i invoices da purchItems");
		for(int i=0;i<invoicesContainer.getPurchItemsValues().size();i++) {
			if(receptionsWithPurchItemsComparsion[i] == ComparsionTypes.ROWNE) {
				continue;
			} else if(invoicesWithDifferenceComparsion[i] == ComparsionTypes.MNIEJSZE) {
				return false;
			}
		}
		return true;
	}


	private void compareInvoiceWithPurchItems(int i ) {
		if(this.isInvoicesLargerThanPurchItems(i) == true) {
			log.debug("Wiersz"+i+" ma wieksze wartosci invoices niz purchItems.");
			invoicesWithPurchItemsComparsion[i] = ComparsionTypes.WIEKSZE; 
		} else if(this.isInvoicesEqualToPurchItems(i) == true) {
			log.debug("Wiersz"+i+" ma takie same wartosci invoices jak purchItems.");
			invoicesWithPurchItemsComparsion[i] = ComparsionTypes.ROWNE; 
		} else {
			log.debug("Wiersz"+i+" ma mniejsze wartosci invoices niz purchItems.");
			// Counted here so noInvoicesSmallerThanPurchItems() can answer without rescanning the
			// array.
			smallerThanPurchItemsNumber++;
			invoicesWithPurchItemsComparsion[i] = ComparsionTypes.MNIEJSZE; 
		}
	}
	
	private void compareInvoiceWithDifference(int i) {
			if(this.isInvoicesLargerThanDifference(i) == true) {
				log.debug("Wiersz"+i+" ma wieksze wartosci invoices niz roznica purchItems i receptions.");
				invoicesWithDifferenceComparsion[i] = ComparsionTypes.WIEKSZE;
			} else if(this.isInvoicesEqualToDifference(i) == true) {
				log.debug("Wiersz"+i+" ma takie same wartosci invoices jak roznica purchItems i receptions.");
				invoicesWithDifferenceComparsion[i] = ComparsionTypes.ROWNE;
			} else {
				log.debug("Wiersz"+i+" ma mniejsze wartosci invoices niz roznica purchItems i receptions.");
				smallerThanDifferenceNumber++;
				invoicesWithDifferenceComparsion[i] = ComparsionTypes.MNIEJSZE;
			}
	}
	
	private boolean isInvoicesLargerThanPurchItems(int i) {
		return (invoicesContainer.getInvoicesNumbers().get(i) > invoicesContainer.getPurchItemsNumbers().get(i)) || (invoicesContainer.getInvoicesValues().get(i) > invoicesContainer.getPurchItemsValues().get(i));
	}
	
	private boolean isInvoicesEqualToPurchItems(int i) {
		return invoicesContainer.getInvoicesNumbers().get(i).equals(invoicesContainer.getPurchItemsNumbers().get(i)) || invoicesContainer.getInvoicesValues().get(i).equals(invoicesContainer.getPurchItemsValues().get(i));
	}
	
	
	private boolean isInvoicesLargerThanDifference(int i) {
		// Example: invoice 2/50 against difference 3/40 is WIEKSZE because 50 > 40, even though
		// the quantity is smaller.
		return (invoicesContainer.getInvoicesNumbers().get(i) > invoicesContainer.getNumbersDifference().get(i)) || (invoicesContainer.getInvoicesValues().get(i) > invoicesContainer.getValuesDifference().get(i));
	}
	
	private boolean isInvoicesEqualToDifference(int i) {
		return invoicesContainer.getInvoicesNumbers().get(i).equals(invoicesContainer.getNumbersDifference().get(i)) || invoicesContainer.getInvoicesValues().get(i).equals(invoicesContainer.getValuesDifference().get(i));
	}
	
	/**
	 * Only the difference and invoice lists are guarded; purchase-item and reception cells are
	 * unboxed by the comparisons without this check.
	 */
	private void catchNulls(int i) {
        if (invoicesContainer.getNumbersDifference().get(i) == null)
            throw new IllegalArgumentException("Pusta wartość w komórce tabeli purchItems bazy danych w kolumnie ilość");
        if (invoicesContainer.getValuesDifference().get(i) == null)
            throw new IllegalArgumentException("Pusta wartość w komórce tabeli purchItems bazy danych w kolumnie wartość");
        if (invoicesContainer.getInvoicesNumbers().get(i) == null)
            throw new IllegalArgumentException("Pusta wartość w komórce tabeli invoices bazy danych w kolumnie ilość");
        if (invoicesContainer.getInvoicesValues().get(i) == null)
            throw new IllegalArgumentException("Pusta wartość w komórce tabeli invoices bazy danych w kolumnie wartość");
    }
	
	
	/**
	 * The index must be below getDifferenceSize().
	 */
	public boolean isLargerThanDiff(int index) {
		return invoicesWithDifferenceComparsion[index].equals(ComparsionTypes.WIEKSZE);
	}
	
	public boolean isEqualToDiff(int index) {
		return invoicesWithDifferenceComparsion[index].equals(ComparsionTypes.ROWNE);
	}
	
	public boolean isSmallerThanDiff(int index) {
		return invoicesWithDifferenceComparsion[index].equals(ComparsionTypes.MNIEJSZE);
	}
	
	public boolean isLargerThanPurch(int index) {
		return invoicesWithPurchItemsComparsion[index].equals(ComparsionTypes.WIEKSZE);
	}
	
	public boolean isEqualToPurch(int index) {
		return invoicesWithPurchItemsComparsion[index].equals(ComparsionTypes.ROWNE);
	}
	
	public boolean isSmallerThanPurch(int index) {
		return invoicesWithPurchItemsComparsion[index].equals(ComparsionTypes.MNIEJSZE);
	}

	public int getDifferenceSize() {
		return invoicesWithDifferenceComparsion.length;
	}
	
	public int getPurchItemsSize() {
		return invoicesWithPurchItemsComparsion.length;
	}


	/**
	 * Before any compare() the counter holds its default zero, so this returns true.
	 */
	public boolean noInvoicesSmallerThanDifference() {
		log.debug("Liczba smallerReceptions: " + smallerThanDifferenceNumber);
		return smallerThanDifferenceNumber==0;
	}


	public boolean noInvoicesSmallerThanPurchItems() {
		return smallerThanPurchItemsNumber==0;
	}
	
}
