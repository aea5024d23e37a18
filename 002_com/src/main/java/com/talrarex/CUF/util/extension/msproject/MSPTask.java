/*
 * Holds one node of a task tree as a plain bean: name, completion, resource, start and end dates,
 * and the subtasks that nest further tasks.
 */
package com.talrarex.CUF.util.extension.msproject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A task of an MS Project file: name, dates, the fraction done (0 to 1), the resource doing it and
 * its subtasks.
 */
public class MSPTask
{
    private String name;
    private Double percentageComplete;
    private String resourceName;
    private Date startDate;
    private Date endDate;
    /**
     * Starts as an empty list, so a new task has no subtasks rather than null; setChildren
     * replaces it, null included.
     */
    private List<MSPTask> children = new ArrayList<MSPTask>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Double getPercentageComplete() { return percentageComplete; }
    public void setPercentageComplete(Double percentageComplete) { this.percentageComplete = percentageComplete; }
    public String getResourceName() { return resourceName; }
    public void setResourceName(String resourceName) { this.resourceName = resourceName; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    /**
     * Returns the live list, so adding to it changes this task's subtasks.
     */
    public List<MSPTask> getChildren() { return children; }
    public void setChildren(List<MSPTask> children) { this.children = children; }
}
