/*
 * Reports which document classes a given user holds a right on, writing each match to both the
 * class logger and the task log. Both task methods load every document class from DBManagement,
 * build a right key from each class id, ask Authorization.CheckRight for that user's result and
 * log only classes whose result is 0 or 1. They differ only in the key, since the second appends
 * ".release". Neither reports intermediate progress: progress goes from 0 to 1.0 once the loop
 * ends.
 */
package com.talrarex.util.extension.P0010.plannedTask;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RightsTester extends AbstractAdvancedTask
{

    public static Logger log = Logger.getLogger(RightsTester.class);
    /**
     * Volatile, so the final write of 1.0 is visible to other threads reading this field without
     * locking.
     */
    private volatile double progress = 0;

    @AdvancedTask(
        name = "Sprawdza do jakich klas ma dostep uzytkownik",
        description = "Sprawdza do jakich klas ma dostep uzytkownik",
        cancelable = false, translator = AdvancedTask.Translator.I18N
    )
     public void checkDocClassRighs(
            @TaskParam(name = "userName", description = "nazwa użytkownika") String sUserName
        ) throws ClassNotFoundException {
                
        log.debug("******************* checkDocClassRighs for :" + sUserName + "********************");
        taskLog.info("******************* checkDocClassRighs for :" + sUserName + "********************");
	
	DBManagement dbm = new DBManagement();
    
        ArrayList<DocClassTable> alArchiveDocClass = dbm.GetAllDocClasses();
        // A null list skips all checks, yet the method still sets progress to 1.0 and logs the
        // finished line.
        if(alArchiveDocClass != null){
	    for(int i = 0; i < alArchiveDocClass.size(); i++){
		DocClassTable docClassTable = alArchiveDocClass.get(i);

		// For class id 12 the key is "System.Archive.DocClasses.12". The user name and false are
		// passed through unchanged.
		int iRight = Authorization.CheckRight("System.Archive.DocClasses." + docClassTable.getId(), sUserName, false);

		// Any result other than 0 or 1 is skipped without a log line, so the output lists only
		// classes with one of these two values.
		if(iRight == 0 || iRight == 1)
		{
                    log.debug("Klasa dokumentów:"+docClassTable.getId() +"," + docClassTable.getDocClassName() + ",user:"+sUserName+",Prawo:"+iRight);
                    taskLog.info("Klasa dokumentów:"+docClassTable.getId() +"," + docClassTable.getDocClassName() + ",user:"+sUserName+",Prawo:"+iRight);
		}
	    }
	}
                
        progress = 1.00;
        log.debug("******************* checkDocClassRighs for :" + sUserName + " finished ********************");
        taskLog.info("******************* checkDocClassRighs for :" + sUserName + " finished ********************");

	}

    @AdvancedTask(
        name = "Sprawdza do dodawania dokumentów do jakich klas uzytkownik ma dostep",
        description = "Sprawdza do dodawania dokumentów do jakich klas uzytkownik ma dostep",
        cancelable = false, translator = AdvancedTask.Translator.I18N
    )
     public void checkDocClassRighsForRelease(
            @TaskParam(name = "userName", description = "nazwa użytkownika") String sUserName
        ) throws ClassNotFoundException {
                
        log.debug("******************* checkDocClassRighsForRelease for :" + sUserName + "********************");
        taskLog.info("******************* checkDocClassRighsForRelease for :" + sUserName + "********************");
	
	DBManagement dbm = new DBManagement();
    
        ArrayList<DocClassTable> alArchiveDocClass = dbm.GetAllDocClasses();
        if(alArchiveDocClass != null){
	    for(int i = 0; i < alArchiveDocClass.size(); i++){
		DocClassTable docClassTable = alArchiveDocClass.get(i);

		// Same lookup as checkDocClassRighs but on the release key, e.g.
		// "System.Archive.DocClasses.12.release" for class id 12.
		int iRight = Authorization.CheckRight("System.Archive.DocClasses." + docClassTable.getId()+".release", sUserName, false);

		if(iRight == 0 || iRight == 1)
		{
                    log.debug("Klasa dokumentów:"+docClassTable.getId() +"," + docClassTable.getDocClassName() + ",user:"+sUserName+",Prawo:"+iRight);
                    taskLog.info("Klasa dokumentów:"+docClassTable.getId() +"," + docClassTable.getDocClassName() + ",user:"+sUserName+",Prawo:"+iRight);
		}
	    }
	}
                
        progress = 1.00;
        log.debug("******************* checkDocClassRighsForRelease for :" + sUserName + " finished ********************");
        taskLog.info("******************* checkDocClassRighsForRelease for :" + sUserName + " finished ********************");

	}  
}
