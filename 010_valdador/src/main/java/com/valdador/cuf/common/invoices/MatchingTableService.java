/*
 * Builds the three matching tables from one MatchingContainer and returns them in a
 * TablesContainer. getTables always builds the purchase table and then the details table, and it
 * builds the assignment table only for the two 1:1 results. In the one-row case it first
 * overwrites the details table's first invoice value with the container's PLN net amount. The
 * TablesContainer is a single field, so every call fills and returns the same instance. A table
 * not rebuilt keeps what an earlier call left there.
 */
package com.valdador.cuf.common.invoices;

import com.valdador.cuf.common.invoices.models.PurchaseDetailsTable;

import java.util.List;

import org.apache.log4j.Logger;

public class MatchingTableService {
	
	private TablesContainer tablesContainer = new TablesContainer();
	private MatchingInitiator invoicesInit = new MatchingInitiator();
	private MatchingContainer invoicesContainer;
	private MatchingComparator invoicesComparator;
	private static Logger log = Logger.getLogger(MatchingTableService.class);
	private String matchingResult;

	public MatchingTableService(MatchingContainer invoicesContainer, MatchingComparator invoicesComparator) {
		this.invoicesContainer = invoicesContainer;
		this.invoicesComparator = invoicesComparator;
	}
	
	/**
	 * matchingResult must be non-null, since equals is called on it. Any string other than the two
	 * literals leaves the assignment table as it was.
	 */
	public TablesContainer getTables(String matchingResult) {
		initPurchaseTable();
		initPurchaseDetailsTable(matchingResult);
		 
		if(matchingResult.equals("matchowanie 1:1")) {
			log.debug("Matchowanie 1:1 z wieloma wierszami");
			initAssignmentTable(false);
		} else if(matchingResult.equals("matchowanie 1:1JEDEN WIERSZ")) {
			log.debug("Matchowanie 1:1 z jednym wierszem");
			PurchaseDetailsTable purchaseDetailsTable = tablesContainer.getPurchaseDetailsTable();			
			// This works only because the details table was built above; the first row's invoice
			// value becomes the PLN net amount.
			purchaseDetailsTable.getWartoscZFaktury().set(0, invoicesContainer.getKwotaNettoPln());
			purchaseDetailsTable.getWartoscZafakturowana().set(0, purchaseDetailsTable.getWartoscZafakturowana().get(0));
			initAssignmentTable(true);

		}
		
		return tablesContainer;
	}
	
	private void initAssignmentTable(boolean isOneRow) {
		// Rows that share the same six account keys are grouped first, so the assignment table
		// gets one entry per group.
		PurchItemsGrouper purchItemsGrouper = new PurchItemsGrouper();
		List<List<Integer>> groups = purchItemsGrouper.getGroups(invoicesContainer);
		tablesContainer.setAssignmentTable(invoicesInit.getAssignmentTable(invoicesContainer, groups, isOneRow));
	}

	private void initPurchaseTable() {
		tablesContainer.setPurchaseTable(invoicesInit.getPurchaseTable(invoicesContainer.getPurchases()));
	}
	

	private void initPurchaseDetailsTable(String matchingResult) {
		log.debug("Inicjuję tabelę szczegółów");
		PurchaseDetailsTable purchaseDetailsTable = invoicesInit.getDetailsTable(invoicesContainer, invoicesComparator, matchingResult);
		tablesContainer.setPurchaseDetailsTable(purchaseDetailsTable);

	}
		
	public String getMatchingResult() {
		return matchingResult;
	}

	public void setMatchingResult(String matchingResult) {
		this.matchingResult = matchingResult;
	}
}
