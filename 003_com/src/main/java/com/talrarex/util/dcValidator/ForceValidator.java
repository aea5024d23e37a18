/*
 * Checks a data chooser value directly against its servlet class, which is loaded through
 * PlusClassLoader. If that class has a method named validateResults, its Boolean answer decides.
 * Otherwise every row is fetched through getDataChooserResult and searched for the row whose root
 * column matches the value, and each mapping is then compared with that row. A successful default
 * check stores the fetched rows in CacheDC for the activity. Some failures record a
 * DcValidationError that getValidationError returns.
 */
package com.talrarex.util.dcValidator;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.CacheDC;
import com.talrarex.util.dcValidator.CacheValidator.DcServletResultForActivityId;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ForceValidator implements DCValidator 
{
	DataChooserToValidate dctv;
	private static Logger log =  Logger.getLogger( ForceValidator.class );
	/**
	 * Set only when the servlet class is not found, a mapping differs (the error names the mapped
	 * element), or no row matches the root value. It stays null when validateResults returns false
	 * or an exception is caught.
	 */
	private DcValidationError validationError;
	
	public ForceValidator( DataChooserToValidate dctv )
	{
		this.dctv = dctv;
	}
	
	@Override
	public boolean validate() 
	{
		try
		{
			log.debug( "Rozpoczynam force walidacje DC: " + dctv.getName() );
			long start = System.currentTimeMillis();
			PlusClassLoader loader = new PlusClassLoader();
			boolean check = false;
			// An empty value counts as valid without loading the servlet class; a null value
			// throws here and ends in the outer catch as false.
			if( !dctv.getValue().equals("") )
			{
				try
				{
					Set<String> metodNames = loader.getClassMethodNames( dctv.getServlet(), false);
					// The path is chosen by whether the servlet class has a method named
					// validateResults, not by its signature.
					if( metodNames.contains( "validateResults" ) )
					{
						check = validateUsingInterfaceMethod();
					}else
					{
						check = validateUsingDefaultMethod();
					}
				}catch( ClassNotFoundException e )
				{
					log.error("Nie znaleziono klasy odpowiedzialnej za obsługę DataChoosera", e);
					validationError = new DcValidationError( dctv.getName() );
				}
			}else 
			{
				check = true;
			}
			long stop = System.currentTimeMillis();
			log.debug( "Zwalidowano. Wynik: " + check );
			log.debug( "Czas walidacji " + dctv.getName()  + " " + (stop-start)/1000.0 + "s" );
			return check;
		}catch( Exception e )
		{
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	private boolean validateUsingDefaultMethod()
	{
		log.debug( "Waliduje: " + dctv.name + " przy użyciu domyślnej metody" );
		
		PlusClassLoader loader = new PlusClassLoader();
		/* Jesli nie ma specjalnej metody do walidacji DataChoosera, to wykonywana jest 'domyslna'
		 * ktora wyszukuje wszystkie wiersze z wartoscia root(value) identyczna z dctv.value
		 * */
		dctv.criteria.put( "GetDataChooserContentServlet_parameter_query", this.dctv.value );
		// The arguments must line up with cMethodArgs, since the servlet's getDataChooserResult is
		// found by exactly this parameter list of int, int, String, String, Map, Map.
		Object[] oMethodArgs = { 0, Integer.MAX_VALUE, "", "", dctv.criteria, dctv.customKeys };
		Class[] cMethodArgs = { int.class, int.class, String.class, String.class, Map.class, Map.class };
		List<Map<String,String>> records  = (List<Map<String,String>>)loader.executeClassMethod( dctv.servlet, "getDataChooserResult", oMethodArgs, cMethodArgs);
		try
		{
			if( records != null )
			{
				for(Map<String,String> resultMap : records)
				{
					// Only the first row whose trimmed root column equals the trimmed value
					// decides, and later rows are never looked at. For example, value " 42"
					// matches a row whose root is "42 ".
					if( resultMap.get(dctv.rootMapping).trim().equals(dctv.value.trim() ) )
					{
						boolean mappingCheck = true;
						for(Map.Entry<String, Mapping> mappingEntry : this.dctv.getMappings().entrySet() )
						{
							Mapping mapping = mappingEntry.getValue();
							// An empty expected value passes when the row has no such column. If
							// the row does have that column, the values are still compared below.
							if( mapping.getValue().equals( "" ) && resultMap.get( mapping.getMappingId() ) == null )
								continue;
							else 
							{
								// A missing column with a non-empty expected value throws
								// NullPointerException, which the catch below turns into false.
								if( !resultMap.get( mapping.getMappingId()).trim().equals( mapping.getValue().trim() ) )
								{
									validationError = new DcValidationError( dctv.getName(), mapping.getMappedEl() );
									mappingCheck = false;
									break;
								}
							}
						}
						if(mappingCheck)
						{
							CacheDC cache = CacheDC.getInstance();
							DcServletResultForActivityId resultForActivityId = cache.get(dctv.getActivityId());
							// The whole record list, not just the matching row, is stored under
							// the data chooser name, criteria and custom keys for this activity.
							resultForActivityId.add( dctv.name, dctv.getCriteria(), dctv.getCustomKeys(), records );
							return true;
						}
						// A mapping mismatch ends the search here; validationError was already set
						// inside the loop.
						return false;
					}
				}
			}
			// Reached when the servlet returned null or no row matched the root value.
			this.validationError = new DcValidationError( dctv.getName() );
			return false;
		}catch(NullPointerException e)
		{
			log.error("Wystapil blad podczas walidacji DC ( Najprawdopodobniej nie zostal zwrocony mapping przez servlet kliencki )",e);
			return false;
		}
	}
	
	private boolean validateUsingInterfaceMethod()
	{
		log.debug( "Waliduje: " + dctv.name + " przy użyciu metody validateResults" );
		PlusClassLoader loader = new PlusClassLoader();
		dctv.criteria.put( "GetDataChooserContentServlet_parameter_query", this.dctv.value );
		Object[] oMethodArgs = { dctv.criteria, dctv.customKeys, dctv.mappings };
		Class[] cMethodArgs = { Map.class, Map.class, Map.class };
		// A null result from the servlet would throw when unboxed, and validate's catch then turns
		// that into false.
		Boolean result  = (Boolean)loader.executeClassMethod( dctv.servlet, "validateResults", oMethodArgs, cMethodArgs);
		return result;
	}

	public DcValidationError getValidationError()
	{
		return validationError;
	}
}
