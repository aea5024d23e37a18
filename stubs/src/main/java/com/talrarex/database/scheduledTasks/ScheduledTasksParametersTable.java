/* Stand-in for the workflow platform (see README): a parameter of a scheduled task (pm_scheduledtaskparams):
 * its Java type, value as text and position (JSON: {"type": ..., "value": ..., "idx": ...}). */
package com.talrarex.database.scheduledTasks;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pm_scheduledtaskparams")
public class ScheduledTasksParametersTable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    @JoinColumn(name = "taskid")
    private ScheduledTasksTable scheduled_task;
    private String type;
    private String value;
    private int idx;

    public ScheduledTasksParametersTable() {
    }

    public ScheduledTasksParametersTable(ScheduledTasksTable task, String type, String value, int idx) {
        this.scheduled_task = task;
        this.type = type;
        this.value = value;
        this.idx = idx;
    }

    public void setScheduled_task(ScheduledTasksTable task) {
        this.scheduled_task = task;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getIdx() {
        return idx;
    }
}
