package com.talrarex.util.dcValidator.CacheValidator;

import com.talrarex.util.dcValidator.DCValidator;
import com.talrarex.util.dcValidator.DataChooserToValidate;
import com.talrarex.util.dcValidator.Mapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accepts a data chooser's value found, with all its mapped values, in the rows the same data
 * chooser returned before for the same activity and the same question (asked for that value, as
 * ForceValidator asks).
 */
public class CacheValidator implements DCValidator
{
	private final DataChooserToValidate dctv;

	public CacheValidator( DataChooserToValidate dctv )
	{
		this.dctv = dctv;
	}

	@Override
	public boolean validate()
	{
		if( dctv.getActivityId() == null || dctv.getValue() == null )
		{
			return false;
		}
		Map<String, String> criteria = new HashMap<String, String>( dctv.getCriteria() );
		criteria.put( "GetDataChooserContentServlet_parameter_query", dctv.getValue() );
		List<Map<String, String>> records = CacheDC.getInstance().get( dctv.getActivityId() )
				.get( dctv.getName(), criteria, dctv.getCustomKeys() );
		if( records == null )
		{
			return false;
		}
		String rootMapping = dctv.getRootMapping();
		for( Map<String, String> record : records )
		{
			String value = record.get( rootMapping );
			if( value != null && value.trim().equals( dctv.getValue().trim() ) && mappingsMatch( record ) )
			{
				return true;
			}
		}
		return false;
	}

	private boolean mappingsMatch( Map<String, String> record )
	{
		for( Mapping mapping : dctv.getMappings().values() )
		{
			String value = record.get( mapping.getMappingId() );
			if( value == null ? !mapping.getValue().equals( "" ) : !value.trim().equals( mapping.getValue().trim() ) )
			{
				return false;
			}
		}
		return true;
	}
}
