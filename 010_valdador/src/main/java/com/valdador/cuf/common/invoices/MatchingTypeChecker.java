/*
 * Decides the matching outcome for a purchase request from its proposal type, the supplier number
 * and comparisons done by a MatchingComparator. The type and comparator are fixed at construction,
 * and each check either delegates to the comparator or combines its per-row answers with the lists
 * in a MatchingContainer. Amount checks use the PLN net amount, the value differences and the
 * invoice values. getSum adds only the rows the comparator accepts, and it adds in BigDecimal.
 */
package com.valdador.cuf.common.invoices;

import java.math.BigDecimal;
import java.util.List;

import org.apache.log4j.Logger;

public class MatchingTypeChecker {
	
	private static Logger log = Logger.getLogger(MatchingTypeChecker.class);
	
	private MatchingService.ProposalTypes proposalType;
	private MatchingComparator matchingComparator;
	
	public MatchingTypeChecker(MatchingService.ProposalTypes proposalType, MatchingComparator matchingComparator) {
		this.proposalType = proposalType;
		this.matchingComparator = matchingComparator;
	}

	public boolean isNoProposal(String erpNumber, String nrDostawcy) {
		// Returns true for EMPTY, B, C or OTHER. It also returns true when an ERP number is given
		// and differs from the supplier number; a null ERP number never triggers it by itself.
		return isNoApplicationProposalType(proposalType) || isErpKontrahentaEqualNrDostawcy(erpNumber, nrDostawcy) == false;
	}

	private boolean isNoApplicationProposalType(MatchingService.ProposalTypes proposalType) {
		log.debug("Sprawdzam poprawnosc typu wniosku. Jesli znajde wniosek pusty, typu B, C lub nieokreslonego, to zwracam BRAK WNIOSKU.");
		// Switching on a null proposal type throws NullPointerException.
		switch(proposalType) {
			case EMPTY: 
				return true;
			case C:
				return true;
			case OTHER:
				return true;
			case AEMEC:
				return false;
			case B:
				return true;
			default:
				return false;
		}
	}
	
	private boolean isErpKontrahentaEqualNrDostawcy(String erpNumber, String nrDostawcy) {
		log.debug("Sprawdzam czy nr erp jest rowny nr dostawcy");
		log.debug("Nr erp wartosc: " + erpNumber);
		log.debug("Nr dostawcy wartosc: " + nrDostawcy);

		// A missing ERP number counts as equal, so it does not turn the result into no proposal.
		if(erpNumber == null) {
			log.debug("Brak podanego numeru ERP kontrahenta!");
			return true;
		} else if (erpNumber.equals(nrDostawcy)) {
			return true;
		} else return false;		
	}
	
	public boolean isNoReception() {
		log.debug("Sprawdzam czy istnieje brak odbioru.");
		return matchingComparator.isNoReception();
	}
	
	public boolean isApplicationRealized(MatchingContainer invoicesContainer) {
		log.debug("Sprawdzam czy wniosek został zrealizowany.");

		// Returns true in two cases. One is that every request row has a difference and no invoice
		// is below its difference. The other is that there are no differences at all and no
		// invoice is below its request row.
		return (invoicesContainer.getValuesDifference().size() == invoicesContainer.getPurchItemsValues().size() 
				&& matchingComparator.noInvoicesSmallerThanDifference())
				|| (invoicesContainer.getValuesDifference().size() == 0 
				&& matchingComparator.noInvoicesSmallerThanPurchItems());
	}
	
	public boolean isMatching() {
		return matchingComparator.noInvoicesSmallerThanDifference() == false; 
	}
	
	//Matchowanie 1:1
		public boolean isFullMatching(MatchingContainer invoicesContainer) {
			// The result is only the exact-equality check below; isOneRowFullMatch is not
			// consulted here.
			log.debug("Sprawdzam matchowanie 1:1. Musi zostac spelniony jeden z warunkow:");
		
			return isKwotaNettoEqualToInvSum(invoicesContainer);
		}
	

				
			/**
			 * Compares with Double.equals, so the PLN amount must equal the sum exactly; the sum is
			 * added in decimal, so adding the values introduces no binary rounding.
			 */
			private boolean isKwotaNettoEqualToInvSum(MatchingContainer invoicesContainer) {
				log.debug("1. Sprawdzam czy kwota netto jest rowna sumie roznicy wartosci purchItems - receptions");
				// getKwotaNettoPln() must be non-null, or equals throws NullPointerException.
				boolean result = invoicesContainer.getKwotaNettoPln().equals(getSum(invoicesContainer.getValuesDifference()));
				log.debug("Wynik: " + result);
				return result;
			}
	
			public boolean isOneRowFullMatch(MatchingContainer invoicesContainer) {

				log.debug("2. Sprawdzam, czy liczba purchItems, ktore nie sa zrealizowane jest rowna 1");

				int unrealized = 0;
				
				boolean isInvSmallerEqDiff = false;
				
				// The invoice values and value differences must have at least as many entries as
				// the request row numbers, since both are read by the same index.
				for (int i = 0; i < invoicesContainer.getPurchItemsNumbers().size(); i++) {		
					if(matchingComparator.isSmallerThanPurch(i)) {
						unrealized += 1;
						Double sum = invoicesContainer.getKwotaNettoPln() + invoicesContainer.getInvoicesValues().get(i);
						log.debug("Suma kwotanettopln + invValues = " + sum);
						log.debug("Roznica purchItems - receptions = " + invoicesContainer.getValuesDifference().get(i));
						// The flag is overwritten for each unrealized row, but the result needs
						// exactly one such row, so it is that row's check that counts. For
						// example, a difference of 500, a net amount of 300 and an invoice of 150
						// give a sum of 450, which is at most 500, so the result is true.
						isInvSmallerEqDiff = (invoicesContainer.getValuesDifference().get(i) >= sum);
					} 
				}
				log.debug("Liczba niezrealizowanych purchItems: " + unrealized);
				log.debug("Czy suma kwotynettopln i niezrealizowanego invoices jest mniejsza lub rowna roznicy purchItems - receptions? " + isInvSmallerEqDiff);
				return unrealized == 1 && isInvSmallerEqDiff;
			}
			
			private Double getSum(List<Double> values) {
				Double result = 0.0;
				// A null list gives 0.0, and null entries are skipped.
				if(values == null) {
					return result;
				}
				BigDecimal exact = BigDecimal.ZERO;
				log.debug("Licze sume");
				for(int i = 0; i < values.size(); i++) {
					if(values.get(i) != null) {
						if(matchingComparator.isSmallerThanDiff(i)) {
							log.debug("Dodaję: " + values.get(i));
							// BigDecimal.valueOf works from the double's shortest decimal text.
							// That means 0.1 and 0.2 add to 0.3 here, where double addition would
							// give 0.30000000000000004.
							exact = exact.add(BigDecimal.valueOf(values.get(i)));
						}
						
					}		
				}
				result = exact.doubleValue();
				log.debug("Suma wartosci jest rowna " + result);
				return result;
			}
}
