/* Stand-in for the workflow platform (see README): a category of scheduled tasks (pm_scheduledtaskcategory). */
package com.talrarex.database.scheduledTasks;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_scheduledtaskcategory")
public class ScheduledTaskCategory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;

    protected ScheduledTaskCategory() {
    }

    public ScheduledTaskCategory(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
