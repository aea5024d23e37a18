/*
 * Bundles one purchase table, one purchase details table and one assignment table so they travel
 * as a single object. Each field starts as a new empty table, and the setters swap in another
 * instance.
 */
package com.valdador.cuf.common.invoices;

import com.valdador.cuf.common.invoices.models.AssignmentTable;
import com.valdador.cuf.common.invoices.models.PurchaseDetailsTable;
import com.valdador.cuf.common.invoices.models.PurchaseTable;

public class TablesContainer {

	private PurchaseDetailsTable purchaseDetailsTable = new PurchaseDetailsTable();
	private PurchaseTable purchaseTable = new PurchaseTable();
	private AssignmentTable assignmentTable = new AssignmentTable();

	public String getApplicant() {
		// Only the first element of the purchase table's getWnioskujacy result is returned; any
		// further entries are ignored.
		return purchaseTable.getWnioskujacy().get(0);
	}

	public PurchaseDetailsTable getPurchaseDetailsTable() {
		return this.purchaseDetailsTable;
	}

	public void setPurchaseDetailsTable(PurchaseDetailsTable purchaseDetailsTable) {
		this.purchaseDetailsTable = purchaseDetailsTable;
	}

	public PurchaseTable getPurchaseTable() {
		return this.purchaseTable;
	}

	public void setPurchaseTable(PurchaseTable purchaseTable) {
		this.purchaseTable = purchaseTable;
	}

	public AssignmentTable getAssignmentTable() {
		return this.assignmentTable;
	}

	public void setAssignmentTable(AssignmentTable assignmentTable) {
		this.assignmentTable = assignmentTable;
	}

}
