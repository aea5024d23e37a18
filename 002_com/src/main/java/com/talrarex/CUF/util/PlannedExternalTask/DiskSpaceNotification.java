/*
 * Compares the free space at a local path with a threshold in megabytes and, when the space is
 * below it, sends an HTML email built from a template file to a comma-separated list of addresses.
 * Input errors and failed checks are raised as CUFException and logged as warnings. Any other
 * exception is logged with its stack trace. Nothing leaves the method, and the run time is logged
 * at the end in every case.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DiskSpaceNotification extends AbstractAdvancedTask 
{
	public static Logger log = Logger.getLogger(DiskSpaceNotification.class);
	
	@AdvancedTask
	(
		name = "DiskSpaceNotification", 
		description = "DiskSpaceNotification_desc",
		cancelable = false, 
		translator = AdvancedTask.Translator.I18N
	)
	public void FreeDiskSpaceNotification
	(
		@TaskParam(name = "advancedTask.paramName.diskPath", description = "advancedTask.paramDesc.diskPath") String sDiskPath,
		@TaskParam(name = "advancedTask.paramName.tresholdInMB", description = "advancedTask.paramDesc.tresholdInMB") String sTresholdInMB,
		@TaskParam(name = "advancedTask.paramName.emails", description = "advancedTask.paramDesc.emails") String sEmails,
		@TaskParam(name = "advancedTask.paramName.templatePath", description = "advancedTask.paramDesc.templatePath") String sTemplatePath,
		@TaskParam(name = "advancedTask.paramName.subject", description = "advancedTask.paramDesc.subject") String sSubject
	) 
	{
		// Logs every argument except the recipient addresses.
		log.trace("************ FreeDiskSpaceNotification(sDiskPath="+sDiskPath+", sTresholdInMB="+sTresholdInMB+", sEmails=, sTemplatePath="+sTemplatePath+", sSubject="+sSubject+") ************");
		long startTime = new Date().getTime();
		// The threshold and byte values start at -1 until the steps below assign them.
		long stopTime, lTresholdInMB=new Long(-1), lTresholdInBytes=new Long(-1), lFreeSpaceInBytes=new Long(-1);
		File fDiskPath = null;
		HashMap<String,String> putInTemplateMap = null;
		try
		{
			try
			{
				// The threshold must parse as a positive long. Zero or a negative value throws a
				// CUFException, which is not a NumberFormatException, so it passes the inner catch
				// and reaches the outer handler.
				lTresholdInMB = Long.parseLong(sTresholdInMB);
				if(lTresholdInMB <= 0)
					throw new CUFException("Limit wolnego miejsca w MB nie jest wartoscia dodatnia");
			}
			catch(NumberFormatException e)
			{
				taskLog.error(e.getMessage());
				throw new CUFException("Limit wolnego miejsca w MB nie jest wartoscia liczbowa");
			}	
			
			log.info("Weryfikacja lokalizacji "+sDiskPath+" na dysku lokalnym");
			fDiskPath = new File(sDiskPath);
			if(!fDiskPath.exists())
				throw new CUFException("Lokalizacja "+sDiskPath+" nie istnieje na dysku lokalnym");
			else
				log.info("Lokalizacja "+sDiskPath+" istnieje na dysku lokalnym");
			
			// getFreeSpace returns 0 when the path does not name a partition, and 0 is below any
			// positive threshold.
			lFreeSpaceInBytes = fDiskPath.getFreeSpace();
			// Converts megabytes to bytes with a factor of 1024*1024; a threshold of 500 gives
			// 524,288,000 bytes.
			lTresholdInBytes = lTresholdInMB*1024*1024;
			if(lFreeSpaceInBytes < lTresholdInBytes)
			{
				log.info("W lokalizacji "+sDiskPath+" ilosc wolnego miejsca jest mniejsza niz "+lTresholdInMB+" MB. Wysylanie powiadomienia");
				putInTemplateMap = new HashMap<String, String>();
				putInTemplateMap.put("@DISK_PATH@", sDiskPath);
				// The integer division happens before the conversion to Double, so the value is
				// already floored: 1,572,864 bytes becomes "1 MB", and the rounding has nothing
				// left to change.
				putInTemplateMap.put("@DISK_FREE_SPACE@", String.valueOf(Math.round(new Double(lFreeSpaceInBytes/(1024*1024))))+" MB");
				putInTemplateMap.put("@DISK_FREE_SPACE_LIMIT@", String.valueOf(lTresholdInMB)+" MB");
				EmailService emailService = SpringContext.getBean(EmailService.class);
				EmailMessage emailMessage = EmailMessage.builder()
						.recipients(Arrays.asList(sEmails.split(",")))
						.subject(sSubject)
						.template(new File(sTemplatePath))
						.params(putInTemplateMap)
						.isHtml(true)
						.build();
				emailService.send(emailMessage);
			}
			else
				log.info("W lokalizacji "+sDiskPath+" ilosc wolnego miejsca jest wieksza niz "+lTresholdInMB+" MB");
		}
		catch(CUFException e)
		{
            taskLog.error(e.getMessage());
            log.warn(e.getMessage());
		}
		catch (Exception e) 
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego FreeDiskSpaceNotification: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}
}
