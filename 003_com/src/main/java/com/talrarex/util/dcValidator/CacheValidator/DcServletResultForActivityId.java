package com.talrarex.util.dcValidator.CacheValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rows the data choosers of one activity returned, by data chooser and by what they were asked
 * with (criteria and custom keys).
 */
public class DcServletResultForActivityId
{
	private final Map<String, List<Map<String, String>>> results = new ConcurrentHashMap<String, List<Map<String, String>>>();

	private static String key( String dcName, Map<String, String> criteria, Map<String, String> customKeys )
	{
		return dcName + "|" + new HashMap<String, String>( criteria ) + "|" + new HashMap<String, String>( customKeys );
	}

	public void add( String dcName, Map<String, String> criteria, Map<String, String> customKeys, List<Map<String, String>> records )
	{
		results.put( key( dcName, criteria, customKeys ), new ArrayList<Map<String, String>>( records ) );
	}

	/**
	 * The rows of that question, or null when it was not asked.
	 */
	public List<Map<String, String>> get( String dcName, Map<String, String> criteria, Map<String, String> customKeys )
	{
		return results.get( key( dcName, criteria, customKeys ) );
	}
}
