package com.talrarex.PZ.util;

import com.talrarex.PZ.util.objects.PZConfig;

import java.util.Map;

/**
 * Konfiguracja modulu PZ z jednego pliku, z suma kontrolna pliku (do wykrycia zmiany), czasem
 * wczytania i tlumaczeniem identyfikatorow kolumn na ich nazwy.
 */
public class FileConfig
{
	private PZConfig pzConfig;
	private String moduleStartTime;
	private Map<String, String> columnIdsTranslator;
	private String checksum;

	public PZConfig getPzConfig()
	{
		return pzConfig;
	}

	public void setPzConfig(PZConfig pzConfig)
	{
		this.pzConfig = pzConfig;
	}

	public String getModuleStartTime()
	{
		return moduleStartTime;
	}

	public void setModuleStartTime(String moduleStartTime)
	{
		this.moduleStartTime = moduleStartTime;
	}

	public Map<String, String> getColumnIdsTranslator()
	{
		return columnIdsTranslator;
	}

	public void setColumnIdsTranslator(Map<String, String> columnIdsTranslator)
	{
		this.columnIdsTranslator = columnIdsTranslator;
	}

	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}
}
