/*
 * Converts a list of MSPTask trees into the web service DTOs, sends them in one createProject call
 * and returns the file content from the reply as a stream. buildTaskDto and addChildren call each
 * other recursively, so each nested child task becomes a nested DTO with its own children array.
 * Each remote or stream failure is logged and rethrown as MSProjectException.
 */
package com.talrarex.CUF.util.extension.msproject;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.List;

import javax.activation.DataHandler;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;

import com.talrarex.CUF.util.extension.msproject.MSPServiceStub.ArrayOfMSPTaskDto;
import com.talrarex.CUF.util.extension.msproject.MSPServiceStub.CreateProject;
import com.talrarex.CUF.util.extension.msproject.MSPServiceStub.CreateProjectResponse;
import com.talrarex.CUF.util.extension.msproject.MSPServiceStub.MSPProjectDto;
import com.talrarex.CUF.util.extension.msproject.MSPServiceStub.MSPTaskDto;

public class MPPBuilder extends MSProjectBuilder
{
    private static Logger log = Logger.getLogger(MPPBuilder.class);

    /**
     * The whole DTO tree is built before the remote call, so an unchecked exception while
     * converting any task propagates before the service is contacted. The stream comes from the
     * response's DataHandler and is handed back open to the caller.
     */
    @Override
    public InputStream buildProject(List<MSPTask> tasks)
            throws MSProjectException
    {
        log.info("Tworzenie pliku MPP");

        try
        {
            MSPServiceStub service = new MSPServiceStub();

            log.info("Stworzono web service");

            ArrayOfMSPTaskDto dtoTasks = new ArrayOfMSPTaskDto();

            for(MSPTask mspTask : tasks)
            {
                MSPTaskDto dtoTask = buildTaskDto(mspTask);
                dtoTasks.addMSPTaskDto(dtoTask);
            }

            MSPProjectDto project = new MSPProjectDto();

            project.setTasks( dtoTasks );

            CreateProject cp = new CreateProject();
            cp.setProject( project );

            log.info("Utowrzono strukturę projektu. Wywołuje metodę creatProject");

            CreateProjectResponse cpr = service.createProject( cp );

            log.info("Wywołanie servie'u zakończono powodzeniem");

            DataHandler dh = cpr.getCreateProjectResult();

            InputStream is = dh.getInputStream();

            log.info("Zakończono tworzenie pliku MPP");

            return is;
        }
        catch (AxisFault e)
        {
            log.error("Błąd podczas tworzenia web service'u ", e);
            throw new MSProjectException("Błąd podczas tworzenia web service'u ", e);
        }
        catch (RemoteException e)
        {
            log.error("Błąd podczas generowania pliku", e);
            throw new MSProjectException("Błąd podczas generowania pliku", e);
        }
        catch(IOException e)
        {
            log.error("Błąd podczas odczytu strumienia danych", e);
            throw new MSProjectException("Błąd podczas odczytu strumienia danych", e);
        }
    }

    /**
     * Copies name, percentage and resource name as they are, and wraps the start and end dates in
     * Calendar objects in the default time zone, because the DTO setters take Calendar values.
     */
    private MSPTaskDto buildTaskDto(MSPTask mspTask)
    {
        MSPTaskDto dtoTask = new MSPTaskDto();

        dtoTask.setName( mspTask.getName() );
        dtoTask.setPercentageComplete( mspTask.getPercentageComplete() );
        dtoTask.setResourceName( mspTask.getResourceName() );

        Calendar start = Calendar.getInstance();
        start.setTime(mspTask.getStartDate());

        Calendar end = Calendar.getInstance();
        end.setTime(mspTask.getEndDate());

        dtoTask.setStartDate( start );
        dtoTask.setEndDate(end);

        addChildren(dtoTask, mspTask);

        return dtoTask;
    }

    /**
     * A children array is set only when the task has at least one child, so a null or empty list
     * leaves the DTO's children unset rather than empty. Recursion through buildTaskDto goes as
     * deep as the task tree.
     */
    private void addChildren(MSPTaskDto dtoTask, MSPTask mspTask) {
        if( mspTask.getChildren() != null && !mspTask.getChildren().isEmpty() )
        {
            ArrayOfMSPTaskDto dtoTasks = new ArrayOfMSPTaskDto();
            for( MSPTask task : mspTask.getChildren() )
            {
                MSPTaskDto child = buildTaskDto(task);
                dtoTasks.addMSPTaskDto(child);
            }

            dtoTask.setChildren(dtoTasks);
        }
    }
}
