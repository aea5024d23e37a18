/*
 * Holds the Configuration built by Configurator.create; the reference is final and handed out
 * unchanged.
 */
package com.talrarex.PZ.util.objects;

import com.talrarex.PZ.util.Configuration;

/**
 * Odczytana konfiguracja modulu PZ.
 */
public class PZConfig
{
	private final Configuration configuration;

	public PZConfig(Configuration configuration)
	{
		this.configuration = configuration;
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}
}
