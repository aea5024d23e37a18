/*
 * Builds an MPXJ ProjectFile in memory from MSPTask trees: each addTask call appends a top-level
 * task, and createTask walks its children recursively to add them as subtasks. Durations are
 * measured against one shared calendar, and resources are shared across tasks by name through a
 * map, so each distinct name yields one resource in the file. setProjectFile replaces only the
 * file; the calendar and the resource map keep referring to objects created in the earlier file.
 */
package com.talrarex.CUF.util.extension.msproject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import net.sf.mpxj.DateRange;
import net.sf.mpxj.Day;
import net.sf.mpxj.Duration;
import net.sf.mpxj.ProjectCalendar;
import net.sf.mpxj.ProjectCalendarHours;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Resource;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.Task;
import net.sf.mpxj.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class MSPProject
{
    private ProjectFile projectFile = new ProjectFile();
    /**
     * Maps a resource name to the Resource already added to projectFile, so repeated names reuse
     * one resource.
     */
    private Map<String, Resource> resources = new HashMap<String, Resource>();
    /**
     * Created by prepareCalendar; stays null until the first addTask call.
     */
    private ProjectCalendar pc;

    public ProjectFile getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(ProjectFile projectFile) {
        this.projectFile = projectFile;
    }

    public void addTask(MSPTask mspTask) throws ParseException
    {
        // The calendar is prepared on the first addTask call and is used only to measure task
        // durations in days.
        if( pc == null ) {
            prepareCalendar();
        }
        Task task = projectFile.addTask();

        createTask( task, mspTask );
    }

    /**
     * Dates, duration and progress are set only when both start and end dates are present;
     * otherwise dur stays null and daysComplete stays zero, and those values flow into any
     * resource assignment below.
     */
    private void createTask(Task task, MSPTask mspTask)
    {
        task.setName( mspTask.getName() );

        double days = 0d;
        double daysComplete = 0d;

        Duration dur = null;

        if( mspTask.getStartDate() != null && mspTask.getEndDate() != null ) {
            task.setStart( mspTask.getStartDate() );
            // The duration is the calendar's working time between the two dates, expressed in
            // days; since all seven days are working days, weekends count as well.
            dur = pc.getWork( mspTask.getStartDate(), mspTask.getEndDate(), TimeUnit.DAYS );
            task.setDuration( dur );
            task.setActualStart( mspTask.getStartDate() );

            days = dur.getDuration();

            if( mspTask.getPercentageComplete() != null ) {
                // The percentage is multiplied as stored, so for example 0.5 over a 4-day duration
                // gives 2 days of actual work.
                daysComplete = mspTask.getPercentageComplete() * days;
                task.setActualWork( Duration.getInstance(daysComplete, TimeUnit.DAYS));
            }
        }

        if( !StringUtils.isEmpty(mspTask.getResourceName()))
        {

            Resource r = null;
            if (resources.containsKey(mspTask.getResourceName())) {
                r = resources.get(mspTask.getResourceName());
            }
            else
            {
                r = projectFile.addResource();
                r.setName( mspTask.getResourceName() );

                resources.put( mspTask.getResourceName(), r );
            }

            // Work and remaining work are both set to the full duration, and actual work to the
            // completed days computed above.
            ResourceAssignment ra = task.addResourceAssignment( r );
            ra.setStart( mspTask.getStartDate() );

            ra.setRemainingWork(dur);
            ra.setWork(dur);
            ra.setStartVariance(Duration.getInstance(0, TimeUnit.DAYS));
            ra.setActualWork(Duration.getInstance(daysComplete, TimeUnit.DAYS));
        }

        // Each child becomes a subtask of this task and is built by the same rules, so the MPXJ
        // outline follows the MSPTask tree.
        for( MSPTask child : mspTask.getChildren() )
        {
            Task ch = task.addTask();
            createTask(ch, child);
        }
    }

    /**
     * Marks all seven days as working days and gives each the same 08:00 to 16:00 range. A
     * ParseException from the format is passed on through addTask.
     */
    private void prepareCalendar() throws ParseException
    {
        pc = projectFile.addDefaultBaseCalendar();
        projectFile.setDefaultCalendar(pc);
        pc.setName("calendar");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        DateRange range = new DateRange(format.parse("2000-01-01 08:00"), format.parse("2000-01-01 16:00"));

        pc.setWorkingDay(Day.SUNDAY, true);
        pc.setWorkingDay(Day.MONDAY, true);
        pc.setWorkingDay(Day.TUESDAY, true);
        pc.setWorkingDay(Day.WEDNESDAY, true);
        pc.setWorkingDay(Day.THURSDAY, true);
        pc.setWorkingDay(Day.FRIDAY, true);
        pc.setWorkingDay(Day.SATURDAY, true);

        ProjectCalendarHours hours = pc.addCalendarHours(Day.SUNDAY);
        hours.addRange(range);

        hours = pc.addCalendarHours(Day.MONDAY);
        hours.addRange(range);

        hours = pc.addCalendarHours(Day.TUESDAY);
        hours.addRange(range);

        hours = pc.addCalendarHours(Day.WEDNESDAY);
        hours.addRange(range);

        hours = pc.addCalendarHours(Day.THURSDAY);
        hours.addRange(range);

        hours = pc.addCalendarHours(Day.FRIDAY);
        hours.addRange(range);

        hours = pc.addCalendarHours(Day.SATURDAY);
        hours.addRange(range);
    }

}
