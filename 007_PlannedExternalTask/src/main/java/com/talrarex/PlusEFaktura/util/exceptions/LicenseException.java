package com.talrarex.PlusEFaktura.util.exceptions;

/**
 * Licencja modulu Plus E-faktura nie pozwala na prace (brak, podmieniona, wyczerpany limit).
 */
public class LicenseException extends PlusEFakturaException
{
	private static final long serialVersionUID = 1L;

	public LicenseException(String message)
	{
		super(message);
	}
}
