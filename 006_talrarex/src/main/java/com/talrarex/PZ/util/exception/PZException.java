package com.talrarex.PZ.util.exception;

/**
 * Blad modulu PZ, ktorego komunikat trafia do uzytkownika.
 */
public class PZException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PZException(String message)
	{
		super(message);
	}
}
