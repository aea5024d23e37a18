/*
 * Reads the PZ properties file into a fresh Configuration and wraps it in a PZConfig. Semicolon
 * lists become ordered maps, and unset optional keys become empty strings, null or false. required
 * enforces the mandatory keys, and actions parses the four-field action lists. A missing file, a
 * blank required key or a malformed action stops loading with ConfigFileException.
 */
package com.talrarex.PZ.util;

import com.talrarex.PZ.util.exception.ConfigFileException;
import com.talrarex.PZ.util.objects.PZConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Czyta plik konfiguracyjny modulu PZ. To plik klucz=wartosc (UTF-8):
 *
 * <pre>
 * columns=numer;ilosc:0;cena:2;fileId     kolumny tabeli (id[:miejsca po przecinku]), wymagane
 * saveClass=                              wlasna klasa zapisu (metoda save), nieobowiazkowa
 * location.type=docclass                  wymagane
 * location.name=Dokumenty PZ              klasa dokumentow
 * attachToProcess=true
 * saveIndexes=attach|value|numer|Numer PZ;detach|fixed|odlaczony|Status
 * saveVariables=DT|value|numer|numery;FORM|sumfloat|cena|suma
 * summary.activate=true
 * summary.docClass=Zestawienia PZ
 * summary.template=zestawienie_pz
 * summary.user=staskusername
 * summary.description=Zestawienie PZ
 * summary.horizontal=false
 * summary.sortOrder=numer
 * summary.actions=summary|amount||liczba;pz|value|numer|numery
 * </pre>
 *
 * Akcja to type|operation|from|to, akcje rozdziela ';'.
 */
public class Configurator
{
	public static PZConfig create(String path) throws ConfigFileException, Exception
	{
		File file = new File(path);
		// Fails for a missing path and for a directory alike.
		if (!file.isFile())
			throw new ConfigFileException("Brak pliku konfiguracyjnego modułu PZ: " + path);
		Properties properties = new Properties();
		// An explicit UTF-8 reader is needed, because Properties.load on a byte stream would read
		// ISO-8859-1 and garble non-ASCII text.
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
		{
			properties.load(reader);
		}
		Configuration conf = new Configuration();
		String columns = required(properties, "columns");
		// Each entry is id or id:decimals, e.g. "cena:2" gives {id=cena, decimals=2} and "fileId"
		// gives only {id=fileId}. Blank entries, such as one after a trailing ';', are skipped.
		// decimals is stored as written and only parsed later, when values are rounded.
		for (String column : columns.split(";"))
		{
			if (StringUtils.isBlank(column))
				continue;
			String[] idAndDecimals = column.trim().split(":");
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("id", idAndDecimals[0].trim());
			if (idAndDecimals.length > 1)
				map.put("decimals", idAndDecimals[1].trim());
			conf.getColumns().add(map);
		}
		// trimToNull makes a blank saveClass null, so blank and absent look the same.
		conf.setSaveClass(StringUtils.trimToNull(properties.getProperty("saveClass")));
		conf.getLocation().put("type", required(properties, "location.type"));
		conf.getLocation().put("name", StringUtils.trimToEmpty(properties.getProperty("location.name")));
		// parseBoolean yields true only for "true" in any case; absent or misspelled values give
		// false.
		conf.setAttachToProcessAction(Boolean.parseBoolean(StringUtils.trim(properties.getProperty("attachToProcess"))));
		actions(properties, "saveIndexes", conf.getSaveIndexesAction());
		actions(properties, "saveVariables", conf.getSaveVariablesAction());
		actions(properties, "summary.actions", conf.getCreateSummaryAction());
		conf.setActivateSummary(Boolean.parseBoolean(StringUtils.trim(properties.getProperty("summary.activate"))));
		conf.setSummaryDocClassName(StringUtils.trimToEmpty(properties.getProperty("summary.docClass")));
		conf.setSummaryTemplateName(StringUtils.trimToEmpty(properties.getProperty("summary.template")));
		conf.setSummaryUserName(StringUtils.trimToEmpty(properties.getProperty("summary.user")));
		conf.setSummaryDescription(StringUtils.trimToEmpty(properties.getProperty("summary.description")));
		conf.setSummaryHorizontalOrientation(Boolean.parseBoolean(StringUtils.trim(properties.getProperty("summary.horizontal"))));
		conf.setSummarySortOrder(StringUtils.trimToEmpty(properties.getProperty("summary.sortOrder")));
		return new PZConfig(conf);
	}

	/**
	 * A whitespace-only value counts as missing; the returned value is trimmed.
	 */
	private static String required(Properties properties, String key) throws ConfigFileException
	{
		String value = properties.getProperty(key);
		if (StringUtils.isBlank(value))
			throw new ConfigFileException("Plik konfiguracyjny modułu PZ nie określa " + key);
		return value.trim();
	}

	/**
	 * Appends one map per non-blank entry to the given list, in file order; an absent or blank key
	 * leaves the list untouched.
	 */
	private static void actions(Properties properties, String key, List<Map<String, String>> actions) throws ConfigFileException
	{
		String value = properties.getProperty(key);
		if (StringUtils.isBlank(value))
			return;
		for (String action : value.split(";"))
		{
			if (StringUtils.isBlank(action))
				continue;
			// The -1 limit keeps trailing empty fields, so "a|b|c|" yields four parts with an
			// empty to instead of three parts and a rejection, and "summary|amount||liczba" keeps
			// its empty from.
			String[] parts = action.split("\\|", -1);
			if (parts.length != 4)
				throw new ConfigFileException("Niepoprawna akcja w " + key + " (type|operation|from|to): " + action.trim());
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("type", parts[0].trim());
			map.put("operation", parts[1].trim());
			map.put("from", parts[2].trim());
			map.put("to", parts[3].trim());
			actions.add(map);
		}
	}
}
