/*
 * Decides whether a data chooser selection is valid by trying up to three validators in turn: a
 * cache check, then a history check against the previous activity's context, then a forced check.
 * It stops at the first one that accepts. The constructor loads that history context only in
 * certain cases and otherwise leaves it null. An error object is available only when the forced
 * check was the last one run.
 */
package com.talrarex.util.dcValidator;

import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.dcValidator.CacheValidator.CacheValidator;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.xpdl.elements.Activity;

public class DataChooserValidator
{
	/**
	 * Holds the last validator tried by validateDataChooser, so getValidationError gives a
	 * meaningful answer only after that call.
	 */
	DCValidator validator;
	/**
	 * Stays null unless the constructor loaded the previous activity's context; it is passed to
	 * HistoryValidator as it is, null included.
	 */
	Map<String,Object> historyContextMap = null;
	private static Logger log =  Logger.getLogger( DataChooserValidator.class );
	
	public DataChooserValidator( String sProcessId, String sActivityId)
	{
		try
		{
			WfActivity wfActivity = SharkFunctions.getPreviousActivity( sProcessId, sActivityId);
			Activity activity = SharkFunctions.getActivityDefinition( sProcessId, sActivityId );
			
			boolean isAutoAct = false;
			// typ 2 oznacza aktywnosc automatyczna
			if( activity.getActivityType() == 2 )
			{
				isAutoAct = true;
			}
			
			if(wfActivity != null)
			{
				String previousActivityId = wfActivity.key();
				ActivityStatus activityStatus = ActivityStatusManagerExtended.getActivityCurrentStatus( sProcessId,  previousActivityId);
				// The previous activity's context is used when its status has a form acceptance of
				// true, or whenever the current activity is automatic, whatever that status says.
				if( (activityStatus != null && activityStatus.getCheckFormAccept() != null && activityStatus.getCheckFormAccept() == Boolean.TRUE )||isAutoAct  )
				{
					historyContextMap = SharkFunctions.getActivityContext(sProcessId, previousActivityId);
				}
			}
		}catch(BaseException e)
		{
			// A BaseException is only logged: the object is still built, and the history context
			// stays null.
			log.error("Blad podczas tworzenia validatora na podstawie historii", e);
		}
	}

	public boolean validateDataChooser( DataChooserToValidate dctv )
	{
		// Each call starts again from the cache check, and the field keeps whichever validator ran
		// last.
		validator = new CacheValidator(dctv); 

		boolean result = validator.validate();
		if( result == false )
		{
			validator = new HistoryValidator( historyContextMap, dctv);
			result = validator.validate();
			if( result == false )
			{
				validator = new ForceValidator(dctv);
				result = validator.validate();
			}
		}
		return result;
	}
	
	public DcValidationError getValidationError()
	{
		// Returns an error only when the forced check ran last. Acceptance by the cache or history
		// check gives null, and so does any result before validateDataChooser has run.
		if( validator instanceof ForceValidator )
		{
			return ((ForceValidator) validator).getValidationError();
		}
		return null;
	}
}
