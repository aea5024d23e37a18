package com.talrarex.util.dcValidator;

import com.google.gson.JsonObject;

/**
 * A form field filled by a data chooser: the value it holds, the column of the data chooser's row
 * it comes from and the form element that shows it.
 */
public class Mapping
{
	private String value;
	private String mappingId;
	private String mappedEl;

	/**
	 * Reads {"value": ..., "mappingId": ..., "mappedEl": ...}; a missing value counts as "".
	 */
	public Mapping( JsonObject json )
	{
		value = json.has( "value" ) && !json.get( "value" ).isJsonNull() ? json.get( "value" ).getAsString() : "";
		mappingId = json.has( "mappingId" ) ? json.get( "mappingId" ).getAsString() : null;
		mappedEl = json.has( "mappedEl" ) && !json.get( "mappedEl" ).isJsonNull() ? json.get( "mappedEl" ).getAsString() : mappingId;
	}

	public String getValue()
	{
		return value;
	}

	public String getMappingId()
	{
		return mappingId;
	}

	public String getMappedEl()
	{
		return mappedEl;
	}
}
