package com.talrarex.PlusEFaktura.util.license;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.valdador.pwfl.database.DataSourceFactory;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Sprawdzanie licencji modulu. Licencje wydaje producent modulu; jej archiwum nie da sie tu
 * zweryfikowac, wiec zadne archiwum nie przechodzi sprawdzenia (modul bez licencji nie czyta
 * skrzynek).
 */
public class LicenseManagement
{
	/** Odrzuca archiwum, ktore nie jest licencja modulu Plus E-faktura: tu kazde. */
	public static void checkFakeLicenseWhenUsing(String zipPath) throws LicenseException
	{
		throw new LicenseException("Archiwum " + zipPath + " nie jest zweryfikowana licencja modulu Plus E-faktura");
	}

	/** Miesieczny limit faktur zweryfikowanej licencji: bez niej zaden. */
	public static int getLicenseLimit(String zipPath) throws LicenseException
	{
		throw new LicenseException("Archiwum " + zipPath + " nie jest zweryfikowana licencja modulu Plus E-faktura");
	}

	/** Liczba faktur przetworzonych w biezacym miesiacu. */
	public static int getNoOfInvoices(String zipPath)
	{
		return new JdbcTemplate(DataSourceFactory.getDataSource()).queryForObject(
				"SELECT coalesce(sum(invoices), 0) FROM pm_plusefaktura_seenmails WHERE seen >= date_trunc('month', now())", Integer.class);
	}

	/** Czy wolno wyslac powiadomienie o wyczerpywaniu sie limitu (nie wyslano go jeszcze). */
	public static boolean shouldSendLimitExceedNotification(License license)
	{
		return !license.isLimitNotification();
	}

	/** Zapisuje biezaca sume kontrolna archiwum licencyjnego. */
	public static boolean updateChecksumForLicense(License license)
	{
		try
		{
			license.setChecksum(PlusEFakturaTools.getSHA1Checksum(license.getPath()));
			LicenseManager.update(license);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
