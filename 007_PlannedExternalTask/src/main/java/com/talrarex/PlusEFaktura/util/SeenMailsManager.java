package com.talrarex.PlusEFaktura.util;

import com.valdador.pwfl.database.DataSourceFactory;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Przeczytane wiadomosci skrzynek (tabela pm_plusefaktura_seenmails): ktore przetworzono i ile
 * faktur z nich dodano.
 */
public class SeenMailsManager
{
	private JdbcTemplate jdbc()
	{
		return new JdbcTemplate(DataSourceFactory.getDataSource());
	}

	public boolean isSeen(String mailbox, String uid)
	{
		return !jdbc().queryForList("SELECT 1 FROM pm_plusefaktura_seenmails WHERE mailbox = ? AND uid = ?", mailbox, uid).isEmpty();
	}

	public void add(String mailbox, String uid, int invoices)
	{
		jdbc().update("INSERT INTO pm_plusefaktura_seenmails (mailbox, uid, invoices) VALUES (?, ?, ?)", mailbox, uid, invoices);
	}

	/** Zapomina przeczytane wiadomosci skrzynki, wiec przy nastepnym sprawdzeniu zostana przetworzone znowu. */
	public void deleteAll(String mailbox)
	{
		jdbc().update("DELETE FROM pm_plusefaktura_seenmails WHERE mailbox = ?", mailbox);
	}
}
