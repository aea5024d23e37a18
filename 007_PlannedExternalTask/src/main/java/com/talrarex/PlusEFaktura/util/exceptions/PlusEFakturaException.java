package com.talrarex.PlusEFaktura.util.exceptions;

/**
 * Blad konfiguracji lub pracy modulu Plus E-faktura, ktorego komunikat trafia do dziennika klienta.
 */
public class PlusEFakturaException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PlusEFakturaException(String message)
	{
		super(message);
	}
}
