package com.talrarex.util.dcValidator.CacheValidator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rows data choosers returned, by activity; an activity's entry is made when first asked for.
 */
public class CacheDC
{
	private static final CacheDC INSTANCE = new CacheDC();

	private final Map<String, DcServletResultForActivityId> activities = new ConcurrentHashMap<String, DcServletResultForActivityId>();

	public static CacheDC getInstance()
	{
		return INSTANCE;
	}

	public DcServletResultForActivityId get( String activityId )
	{
		return activities.computeIfAbsent( activityId, id -> new DcServletResultForActivityId() );
	}
}
