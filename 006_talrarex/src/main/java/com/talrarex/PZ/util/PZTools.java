package com.talrarex.PZ.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.Shark;

/**
 * Narzedzia modulu PZ: sciezka pliku konfiguracyjnego, zaokraglanie wartosci kolumn, sortowanie
 * wierszy tabeli PZ.
 */
public class PZTools
{
	/** Sciezka domyslnego pliku konfiguracyjnego (ustawienie PZ.ConfigFilePath w Shark.conf). */
	public static String getDefaultConfigFilePath()
	{
		return convertBackslashesToSlashes(StringUtils.trimToEmpty(Shark.getInstance().getProperties().getProperty("PZ.ConfigFilePath"))
				.replaceAll("[\"]", ""));
	}

	public static String convertBackslashesToSlashes(String path)
	{
		return path == null ? null : path.replace('\\', '/');
	}

	/** Podana sciezka (z ukosnikami '/'), a gdy jej nie podano, domyslna. */
	public static String validatetConfigFilePath(String path)
	{
		if (StringUtils.isBlank(path))
			return getDefaultConfigFilePath();
		return convertBackslashesToSlashes(path.trim());
	}

	/** Wartosci kolumn z okreslona liczba miejsc po przecinku zaokraglone do niej; wartosci, ktore nie sa liczbami, zostaja. */
	public static List<Map<String, String>> stringRounder(Configuration conf, List<Map<String, String>> records)
	{
		for (Map<String, String> column : conf.getColumns())
		{
			String decimals = column.get("decimals");
			if (StringUtils.isBlank(decimals))
				continue;
			for (Map<String, String> record : records)
			{
				String value = record.get(column.get("id"));
				if (StringUtils.isBlank(value))
					continue;
				try
				{
					record.put(column.get("id"), MathFunctions.round(value.replace(',', '.'), Integer.parseInt(decimals)));
				}
				catch (NumberFormatException e)
				{
					// nie liczba: zostaje jak jest
				}
			}
		}
		return records;
	}

	/** Sortuje wiersze po kolejnych kolumnach (liczby jak liczby, reszta jak tekst, puste na koncu). */
	public static void sortPZ(List<Map<String, String>> records, final String[] columns)
	{
		Collections.sort(records, new Comparator<Map<String, String>>()
		{
			@Override
			public int compare(Map<String, String> a, Map<String, String> b)
			{
				for (String column : columns)
				{
					int result = compareValues(a.get(column.trim()), b.get(column.trim()));
					if (result != 0)
						return result;
				}
				return 0;
			}
		});
	}

	private static int compareValues(String a, String b)
	{
		if (StringUtils.isBlank(a) || StringUtils.isBlank(b))
			return StringUtils.isBlank(a) ? (StringUtils.isBlank(b) ? 0 : 1) : -1;
		Double x = parseNumber(a);
		Double y = parseNumber(b);
		if (x != null && y != null)
			return Double.compare(x, y);
		if (x != null || y != null)
			return x != null ? -1 : 1;
		return a.compareTo(b);
	}

	private static Double parseNumber(String s)
	{
		try
		{
			return Double.parseDouble(s.replace(',', '.'));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
