package com.talrarex.util.dcValidator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data chooser value sent by the form for checking on the server. The JSON object holds
 * processId, activityId, name (the variable), value, servlet (the data chooser class), rootMapping
 * (the column of the row that holds the value), criteria and customKeys (what the data chooser was
 * asked with), mappings (the other fields it filled, by id: value, mappingId, mappedEl) and, for a
 * data chooser in a variable set's row, variableSet true, variableSetTitle and rowNr.
 */
public class DataChooserToValidate
{
	String processId;
	String activityId;
	String name;
	String value;
	String servlet;
	String rootMapping;
	Map<String, String> criteria = new HashMap<String, String>();
	Map<String, String> customKeys = new HashMap<String, String>();
	Map<String, Mapping> mappings = new LinkedHashMap<String, Mapping>();
	boolean variableSetDC;
	String variableSetTitle;
	String rowNr;

	public DataChooserToValidate( JsonObject json )
	{
		processId = text( json, "processId" );
		activityId = text( json, "activityId" );
		name = text( json, "name" );
		value = text( json, "value" );
		servlet = text( json, "servlet" );
		rootMapping = text( json, "rootMapping" );
		criteria.putAll( texts( json, "criteria" ) );
		customKeys.putAll( texts( json, "customKeys" ) );
		if( json.has( "mappings" ) && json.get( "mappings" ).isJsonObject() )
		{
			for( Map.Entry<String, JsonElement> mapping : json.getAsJsonObject( "mappings" ).entrySet() )
			{
				mappings.put( mapping.getKey(), new Mapping( mapping.getValue().getAsJsonObject() ) );
			}
		}
		variableSetDC = json.has( "variableSet" ) && json.get( "variableSet" ).getAsBoolean();
		variableSetTitle = text( json, "variableSetTitle" );
		rowNr = text( json, "rowNr" );
	}

	private static String text( JsonObject json, String key )
	{
		return json.has( key ) && !json.get( key ).isJsonNull() ? json.get( key ).getAsString() : null;
	}

	private static Map<String, String> texts( JsonObject json, String key )
	{
		Map<String, String> result = new HashMap<String, String>();
		if( json.has( key ) && json.get( key ).isJsonObject() )
		{
			for( Map.Entry<String, JsonElement> entry : json.getAsJsonObject( key ).entrySet() )
			{
				result.put( entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString() );
			}
		}
		return result;
	}

	public String getProcessId()
	{
		return processId;
	}

	public String getActivityId()
	{
		return activityId;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getServlet()
	{
		return servlet;
	}

	public String getRootMapping()
	{
		return rootMapping;
	}

	public Map<String, String> getCriteria()
	{
		return criteria;
	}

	public Map<String, String> getCustomKeys()
	{
		return customKeys;
	}

	public Map<String, Mapping> getMappings()
	{
		return mappings;
	}

	public boolean isVariableSetDC()
	{
		return variableSetDC;
	}

	public String getVariableSetTitle()
	{
		return variableSetTitle;
	}

	public String getRowNr()
	{
		return rowNr;
	}
}
