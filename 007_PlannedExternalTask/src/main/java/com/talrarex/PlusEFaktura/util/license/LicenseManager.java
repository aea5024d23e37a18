/*
 * Reads and updates the module's license row in pm_plusefaktura_license, each call on a fresh
 * JdbcTemplate over the platform data source.
 */
package com.talrarex.PlusEFaktura.util.license;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Zapis licencji modulu (tabela pm_plusefaktura_license; wgrana jest najwyzej jedna).
 */
public class LicenseManager
{
	private static JdbcTemplate jdbc()
	{
		return new JdbcTemplate(DataSourceFactory.getDataSource());
	}

	/** Wgrana licencja albo null, gdy jej nie ma. */
	public static License getLicense()
	{
		List<License> licenses = jdbc().query("SELECT id, path, checksum, limitnotification FROM pm_plusefaktura_license ORDER BY id DESC",
				(rs, i) -> new License(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getBoolean(4)));
		// With several rows the highest id wins because of ORDER BY id DESC; an empty table gives
		// null.
		return licenses.isEmpty() ? null : licenses.get(0);
	}

	public static void update(License license)
	{
		// Writes only checksum and limitnotification; the path is never changed here.
		jdbc().update("UPDATE pm_plusefaktura_license SET checksum = ?, limitnotification = ? WHERE id = ?", license.getChecksum(),
				license.isLimitNotification(), license.getId());
	}
}
