/*
 * Immutable holder for one activity as built by ProcessService.getActivities and read by the
 * comment helpers for its ids, name and open flag.
 */
package com.valdador.cuf.common.general.schemas;

import java.util.Map;

/**
 * An activity of a process with its variables; the context map is the one that is written back.
 */
public class Activity {

    private final String processId;
    private final String activityId;
    private final String activityDefId;
    private final String name;
    /**
     * Set when the activity was loaded and never refreshed afterwards.
     */
    private final boolean open;
    private final Map<String, Object> context;

    public Activity(String processId, String activityId, String activityDefId, String name, boolean open, Map<String, Object> context) {
        this.processId = processId;
        this.activityId = activityId;
        this.activityDefId = activityDefId;
        this.name = name;
        this.open = open;
        // The map is stored as given, not copied, so edits made through getContext also reach the
        // caller's map.
        this.context = context;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
