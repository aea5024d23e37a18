/*
 * Implements the purchase lookups as fixed SQL queries against four tables. Each query goes to
 * DBSynchronizingService with its parameter values and two parallel arrays of column names and
 * type names. Receptions and invoices are summed per proposal and line number, and these two plus
 * purchitems are ordered by nr_linii ascending. The bean is registered under the name
 * dbPurchasesService.
 */
package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("dbPurchasesService")
public class DBPurchasesServiceImpl implements DBPurchasesService {

	@Autowired
	DBSynchronizingService dbeService;
	
	/**
	 * With LIKE, a proposal id containing % or _ can match several proposals, while a plain id
	 * behaves like equality.
	 */
	private static String PROPOSAL_TYPE_QUERY = "SELECT * FROM pm_cust_purchases WHERE id_wniosku LIKE ?";
	/**
	 * The second placeholder excludes one journal number from the sums. In SQL, rows whose
	 * nr_dziennika is NULL also fail the <> test and are left out.
	 */
	private static String INVOICES_QUERY = "SELECT id_wniosku, "
											+ "sum(ilosc_z_faktury) ilosc_z_faktury, "
											+ "sum(wartosc_z_faktury) wartosc_z_faktury , "
											+ "nr_linii "
											+ "FROM pm_cust_invoices "
											+ "WHERE id_wniosku LIKE ? AND nr_dziennika <> ? "
											+ "GROUP BY id_wniosku, nr_linii "
											+ "ORDER BY nr_linii ASC";
	private static String PURCHITEMS_QUERY = "SELECT * FROM pm_cust_purchitems WHERE id_wniosku LIKE ? ORDER BY nr_linii ASC";
	private static String RECEPTIONS_QUERY = "SELECT id_wniosku, "
											+ "sum(pozostala_ilosc) pozostala_ilosc, "
											+ "sum(pozostala_wartosc) pozostala_wartosc, "
											+ "nr_linii "
											+ "FROM pm_cust_receptions "
											+ "WHERE id_wniosku LIKE ? "
											+ "GROUP BY id_wniosku, nr_linii "
											+ "ORDER BY nr_linii ASC";
	
	@Override
	public ListMultimap<String, Object> getReceptions(String dbName, String proposalId) {
		String[] params = { proposalId };

		// columns and columnsTypes are parallel arrays, so entry i of one gives the type of entry
		// i of the other. Both must keep the same length and order, and the aliases of the summed
		// columns in the query supply these names.
		String[] columns = { "id_wniosku", "pozostala_ilosc", "pozostala_wartosc", "nr_linii" };

		String[] columnsTypes = { "string", "float", "float", "integer" };

		return this.dbeService.getRecordsReturnedByQuery(dbName, "pm_cust_receptions", RECEPTIONS_QUERY, params,
				columns, columnsTypes);
	}

	@Override
	public ListMultimap<String, Object> getPurchitems(String dbName, String proposalId) {
		String[] params = { proposalId };

		String[] columns = { "nr_linii", "asortyment", "rep_line", "ck", "product_category", "projekt", "brand",
				"unit", "klient", "ilosc", "jm", "cena_jednostkowa", "odebieram_ilosc", "odebieram_wartosc",
				"id_wniosku", "wartosc_netto", "region", "klient_sagra", "przedstawiciel_ph", "ekspozycja",
				"termin_od", "termin_do", "symbol_dod_inf" };

		// Twenty-three types for twenty-three columns: nr_linii is read as integer, quantities,
		// price and values as float, and the termin_od and termin_do columns as strings.
		String[] columnsTypes = { "integer", "string", "string", "string", "string", "string", "string", "string",
				"string", "float", "string", "float", "float", "float", "string", "float", "string", "string",
				"string", "string", "string", "string", "string"
 };

		return this.dbeService.getRecordsReturnedByQuery(dbName, "pm_cust_purchitems", PURCHITEMS_QUERY, params,
				columns, columnsTypes);
	}

	@Override
	public ListMultimap<String, Object> getInvoices(String dbName, String proposalId, String journalNumber) {
		// Values follow the placeholder order: the proposal id goes to LIKE and the journal number
		// to <>.
		String[] params = { proposalId, journalNumber };

		String[] columns = { "id_wniosku", "ilosc_z_faktury", "wartosc_z_faktury", "nr_linii" };

		String[] columnsTypes = {"string", "float", "float", "integer"};

		return this.dbeService.getRecordsReturnedByQuery(dbName, "pm_cust_invoices", INVOICES_QUERY, params,
				columns, columnsTypes);
	}

	@Override
	public ListMultimap<String, Object> getPurchases(String dbName, String proposalId) {
		String[] params = { proposalId };

		String[] columns = { "id_wniosku", "wnioskujacy", "data_wniosku", "typ_wniosku", "numer_mer", "numer_cer",
				"waluta", "kurs", "laczna_wartosc_netto_p", "rodzaj_wniosku", "id_rodz_wniosku",
				"dodatkowe_informacje", "symbol_dod_inf", "opis_wniosku", "nr_dostawcy" };

		// There are fifteen types for fifteen columns; kurs and laczna_wartosc_netto_p are the
		// only floats, and data_wniosku is read as a string.
		String[] columnsTypes = { "string", "string", "string", "string", "string", "string", "string", "float",
				"float", "string", "string", "string", "string", "string", "string"};

		// The query selects every column, while only the fifteen named above are passed along with
		// it.
		return this.dbeService.getRecordsReturnedByQuery(dbName, "pm_cust_purchases", DBPurchasesServiceImpl.PROPOSAL_TYPE_QUERY, params,
				columns, columnsTypes);
	}

}
