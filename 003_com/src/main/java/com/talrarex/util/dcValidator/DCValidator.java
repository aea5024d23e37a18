package com.talrarex.util.dcValidator;

/**
 * One way of checking a data chooser's value: from the cache, from the history or by asking the
 * data chooser again.
 */
public interface DCValidator
{
	/**
	 * True when the value is accepted by this check.
	 */
	public boolean validate();
}
