package com.talrarex.util.dcValidator.CacheValidator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the rows a data chooser returned for an activity (in CacheDC), under what it was asked
 * with, for CacheValidator to check chosen values against.
 */
public class DataChooserCache
{
	private static final DataChooserCache INSTANCE = new DataChooserCache();

	public static DataChooserCache get()
	{
		return INSTANCE;
	}

	/**
	 * A declared data chooser: asked with its parameters only.
	 */
	public void put( String dataChooserId, String activityId, Map<String, String> parameters, List<? extends Map<String, ?>> records )
	{
		put( dataChooserId, activityId, parameters, new HashMap<String, String>(), records );
	}

	public void put( String dataChooserId, String activityId, Map<String, String> criteria, Map<String, String> customKeys,
			List<? extends Map<String, ?>> records )
	{
		if( activityId == null || records == null )
		{
			return;
		}
		CacheDC.getInstance().get( activityId ).add( dataChooserId, criteria, customKeys, texts( records ) );
	}

	private static List<Map<String, String>> texts( List<? extends Map<String, ?>> records )
	{
		List<Map<String, String>> texts = new java.util.ArrayList<Map<String, String>>();
		for( Map<String, ?> record : records )
		{
			Map<String, String> text = new LinkedHashMap<String, String>();
			for( Map.Entry<String, ?> entry : record.entrySet() )
			{
				text.put( entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString() );
			}
			texts.add( text );
		}
		return texts;
	}
}
