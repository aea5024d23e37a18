package com.talrarex.util.dcValidator;

import java.util.Map;

/**
 * Accepts a data chooser's value that the previous activity already held for the same variable.
 */
public class HistoryValidator implements DCValidator
{
	private final Map<String, Object> historyContextMap;
	private final DataChooserToValidate dctv;

	public HistoryValidator( Map<String, Object> historyContextMap, DataChooserToValidate dctv )
	{
		this.historyContextMap = historyContextMap;
		this.dctv = dctv;
	}

	@Override
	public boolean validate()
	{
		if( historyContextMap == null || dctv.getValue() == null )
		{
			return false;
		}
		Object previous = historyContextMap.get( dctv.getName() );
		return previous != null && previous.toString().equals( dctv.getValue() );
	}
}
