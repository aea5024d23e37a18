/* Stand-in for the workflow platform (see README): an XPDL workflow process with its name, data fields and activities,
 * in the workflow processes of its package. */
package org.enhydra.shark.xpdl.elements;

public class WorkflowProcess {

    private final String id;
    private final DataFields dataFields = new DataFields();

    public WorkflowProcess(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public DataFields getDataFields() {
        return dataFields;
    }

    /** The data field of that id, or null. */
    public DataField getDataField(String id) {
        for (DataField field : dataFields) {
            if (field.getId().equals(id)) {
                return field;
            }
        }
        return null;
    }

    private String name;
    private final java.util.List<Activity> activities = new java.util.ArrayList<Activity>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public java.util.List<Activity> getActivities() {
        return activities;
    }

    /** The activity of that id, or null. */
    public Activity getActivity(String id) {
        for (Activity activity : activities) {
            if (activity.getId().equals(id)) {
                return activity;
            }
        }
        return null;
    }

    private WorkflowProcesses parent;

    public WorkflowProcesses getParent() {
        return parent;
    }

    void setParent(WorkflowProcesses parent) {
        this.parent = parent;
    }
}
