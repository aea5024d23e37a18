/*
 * Declares four lookups for a purchase proposal, each taking a database name and a proposal id,
 * with invoices taking one more value.
 */
package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;

public interface DBPurchasesService {

	ListMultimap<String, Object> getReceptions(String dbName, String proposalId);
	ListMultimap<String, Object> getPurchitems(String dbName, String proposalId);
	ListMultimap<String, Object> getInvoices(String dbName, String proposalId, String value);
	ListMultimap<String, Object> getPurchases(String dbName, String proposalId);

}
