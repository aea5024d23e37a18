package com.talrarex.PZ.util.exception;

/**
 * Blad pliku konfiguracyjnego modulu PZ (brak pliku, brak wymaganego klucza, zly wpis akcji).
 */
public class ConfigFileException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigFileException(String message)
	{
		super(message);
	}
}
