/*
 * Scheduled task that finds every activity assigned to the user named in the Shark properties and,
 * for those whose definition id matches, opens it and runs a database query built from its
 * context. If the query returns rows, it accepts the activity with values taken from the first
 * row. DBTools does the JSON-driven mapping in both directions. The multi-database variant only
 * changes the query id before delegating, and getProgress reads the shared volatile progress
 * field.
 */
package com.valdador.client.invoices.plannedTasks;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.client.utils.DBTools;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class BookingTools extends AbstractAdvancedTask {
	/**
	 * Fraction of activities already started; volatile so getProgress sees writes made by the
	 * running loop.
	 */
	private volatile double progress = 0;
	public static Logger log = Logger.getLogger(BookingTools.class);

	@AdvancedTask(name = "Sprawdzanie statusu ksi\u0119gowania w systemie FK", description = "Sprawdzanie statusu ksi\u0119gowania w systemie FK", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void checkBookingInFK(String queryId, String sActivityDefId, String sAction, String inputJSONParams, String outputJSONParams) {
		taskLog.info("******************* checkBookingInFK ********************");		
		log.info("******************* checkBookingInFK ********************");		
		try {			
			ActivityFinder activityFinder = FinderFactory.getActivityFinder();
			ActivityService activityService = ServiceFactory.getActivityService();
			// The same user finds, opens and accepts the activities.
			String userName = Shark.getInstance().getProperties().getProperty("Bufor.username");
			String userPwd = Shark.getInstance().getProperties().getProperty("Bufor.password");
			
			List<Activity> activities = activityFinder.findActivitiesAssignedToUser(userName, new String[] { "process"});
			log.info("No task for user:"+userName+" is:"+activities.size());
			taskLog.info("No task for user:"+userName+" is:"+activities.size());
			int counter = 0;
			for (Activity activity : activities) {
				// Set before the counter increments, so with 4 activities it takes 0, 0.25, 0.5
				// and 0.75 and never reaches 1. There is no division by zero, because the body
				// runs only when the list is non-empty.
				progress = ((double) counter/activities.size());
				counter ++;				
				// Non-matching activities still advance progress but are otherwise skipped.
				if (activity.getActivityDefinitionId().compareToIgnoreCase(sActivityDefId) == 0) {
					try {
					String activityId = activity.getActivityId();
					String processId = activity.getProcessId();
					// The activity is opened before its context is read or any acceptance is
					// attempted.
					activityService.openActivity(userName, userPwd, processId, activityId);
					Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
					taskLog.info("Akceptuje zadanie o id:"+activityId);
					log.info("Akceptuje zadanie o id:"+activityId);
					Map<String , Object> map = new HashMap<String , Object>();
					// Criteria hold only keys whose input JSON value is exactly "value", filled
					// from the activity context.
					Map<String, String> criteria = DBTools.GetCriteriaFromJSON(inputJSONParams, activityContext);
					// A null result from GetDataFromDB causes an exception here, which is logged
					// and the remaining activities are still processed.
					List<Map<String, String>> lResult = DBTools.GetDataFromDB(queryId, criteria);
					taskLog.info("Result for task:"+activityId+" is "+lResult.size());
					// With no rows the activity is opened but left unaccepted.
					if (lResult.size()>0){
						// Only the first row is used, limited to output JSON keys marked "value".
						Map<String, Object> hmResult = DBTools.GetResultsFromJSON(outputJSONParams, lResult);
						taskLog.info("Set context for task:"+activityId+" :"+hmResult.toString());
						AcceptationDefinition acceptation = new AcceptationDefinition(processId, activityId, userName, sAction);
						map.putAll(hmResult);
						acceptation.setContextMap(map);
						activityService.acceptActivity(acceptation);
					}		          
					} catch (Exception ex) {
						// The per-activity catch lets the loop continue with the next activity.
						log.error("Error in plannedTask for task:" + activity.getActivityId() + ": " + ex.getLocalizedMessage(), ex);
						taskLog.error("Error in plannedTask for task:" + activity.getActivityId() + ": " + ex.getLocalizedMessage(), ex);
					}
				}
			}

		} catch (Exception ex) {
			// Failures before the loop, such as finder or property lookup errors, end the task
			// here without rethrowing.
			log.error("Error in plannedTask:" + ex.getLocalizedMessage(), ex);
			taskLog.error("Error in plannedTask:" + ex.getLocalizedMessage(), ex);
		}

	}

	@AdvancedTask(name = "Sprawdzanie statusu ksi\u0119gowania w systemie FK z wieloma bazami", description = "Sprawdzanie statusu ksi\u0119gowania w systemie FK z wieloma bazami", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void checkBookingInMiltiDBFK(String queryId, String dbNameVariable, String sActivityDefId, String sAction,String inputJSONParams, String outputJSONParams) {
		taskLog.info("******************* checkBookingInMiltiDBFK ********************");		
		log.info("******************* checkBookingInMiltiDBFK ********************");
		// For example, "check" with "db1" becomes "check_db1", which selects a separate query
		// definition per database.
		queryId = queryId + "_"+dbNameVariable;
		checkBookingInFK(queryId, sActivityDefId,  sAction, inputJSONParams, outputJSONParams);
	}

	@Override
	public Double getProgress() {
		return progress;
	}
}
