/*
 * Defines a scheduled task that takes nine string parameters and does no copying. It logs all
 * parameter values except the password, which is printed as asterisks, and then always throws a
 * RuntimeException. Any run of the task therefore ends as a failure. The class is marked as
 * deprecated and flagged for removal.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import org.apache.log4j.Logger;

@Deprecated(since = "4.2", forRemoval = true)
public class CopyArchiveBetweenWorkflows extends AbstractAdvancedTask
{
	public static Logger log = Logger.getLogger(CopyArchiveBetweenWorkflows.class);
	
	
	@AdvancedTask
	(
		name = "CopyArchive", 
		description = "CopyArchive_desc",
		cancelable = false, 
		translator = AdvancedTask.Translator.I18N			
	)
	public void CopyArchive
	(
		@TaskParam(name = "advancedTask.paramName.sourceClassCABW", description = "advancedTask.paramDesc.sourceClassCABW") String sSourceClass,
		@TaskParam(name = "advancedTask.paramName.destClassCABW", description = "advancedTask.paramDesc.destClassCABW") String sDestClass,
		@TaskParam(name = "advancedTask.paramName.urlCABW", description = "advancedTask.paramDesc.urlCABW") String sURL,
		@TaskParam(name = "advancedTask.paramName.keysCABW", description = "advancedTask.paramDesc.keysCABW") String sKeys,
		@TaskParam(name = "advancedTask.paramName.fromCABW", description = "advancedTask.paramDesc.fromCABW") String sFrom,
		@TaskParam(name = "advancedTask.paramName.toCABW", description = "advancedTask.paramDesc.toCABW") String sTo,
		@TaskParam(name = "advancedTask.paramName.actionCABW", description = "advancedTask.paramDesc.actionCABW") String sAction,
		@TaskParam(name = "advancedTask.paramName.login", description = "advancedTask.paramDesc.loginCABW") final String sLogin,
		@TaskParam(name = "advancedTask.paramName.password", description = "advancedTask.paramDesc.passwordCABW") final String sPassword		
	) 
	{
		
		// Writes the password as a fixed mask, so the log shows the other eight arguments but
		// never the secret.
		log.info("************************ CopyArchive("+						
						"sSourceClass=" + sSourceClass + 
						", sDestClass=" + sDestClass + 
						", sURL=" + sURL + 
						", sKeys=" + sKeys + 
						", sFrom=" + sFrom + 
						", sTo=" + sTo + 
						", sAction=" + sAction +
						", sLogin=" + sLogin +
						", sPassword=***" +
						") *************************");
		
		// Throws unconditionally, so callers always see a failure and no argument is used beyond
		// the log line above.
		throw new RuntimeException("To zadanie zaplanowane nie jest już wspierane");
		

	}
}
