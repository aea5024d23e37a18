/* Stand-in for the workflow platform (see README): a scheduled task (pm_scheduledtasks): a public method of a
 * class run with its parameters from the first run on, every period milliseconds (once for 0). */
package com.talrarex.database.scheduledTasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "pm_scheduledtasks")
public class ScheduledTasksTable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String description;
    private Boolean active;
    @Column(name = "classname")
    private String className;
    @Column(name = "methodname")
    private String methodName;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "firstrun")
    private Date firstRun;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "nextrun")
    private Date nextRun;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "lastrun")
    private Date lastRun;
    private long period;
    @Column(name = "savehistory")
    private Boolean saveHistory;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "categoryid")
    private ScheduledTaskCategory category;
    @OneToMany(mappedBy = "scheduled_task", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @OrderBy("idx")
    private List<ScheduledTasksParametersTable> scheduled_tasks_parameters = new ArrayList<ScheduledTasksParametersTable>();

    protected ScheduledTasksTable() {
    }

    public ScheduledTasksTable(String name, String description, boolean active, String className, String methodName, Date firstRun,
            Date nextRun, Date lastRun, long period) {
        this(name, description, active, className, methodName, firstRun, nextRun, lastRun, period, false, null);
    }

    public ScheduledTasksTable(String name, String description, Boolean active, String className, String methodName, Date firstRun,
            Date nextRun, Date lastRun, long period, Boolean saveHistory, ScheduledTaskCategory category) {
        this.name = name;
        this.description = description;
        this.active = active;
        this.className = className;
        this.methodName = methodName;
        this.firstRun = firstRun;
        this.nextRun = nextRun != null ? nextRun : firstRun;
        this.lastRun = lastRun;
        this.period = period;
        this.saveHistory = saveHistory;
        this.category = category;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getActive() {
        return active;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Date getNextRun() {
        return nextRun;
    }

    public void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public long getPeriod() {
        return period;
    }

    public ScheduledTaskCategory getCategory() {
        return category;
    }

    public void setCategory(ScheduledTaskCategory category) {
        this.category = category;
    }

    public List<ScheduledTasksParametersTable> getScheduled_tasks_parameters() {
        return scheduled_tasks_parameters;
    }

    public void setScheduled_tasks_parameters(List<ScheduledTasksParametersTable> parameters) {
        this.scheduled_tasks_parameters = parameters;
    }
}
