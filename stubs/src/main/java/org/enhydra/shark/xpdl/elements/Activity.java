/* Stand-in for the workflow platform (see README): an XPDL activity definition. */
package org.enhydra.shark.xpdl.elements;

public class Activity {

    /** getActivityType() of an activity run by the engine (a tool or route activity). */
    public static final int AUTOMATIC = 2;
    /** getActivityType() of an activity a user performs. */
    public static final int MANUAL = 1;

    private final String id;
    private final int activityType;
    private final ExtendedAttributes extendedAttributes;

    public Activity(String id, int activityType, ExtendedAttributes extendedAttributes) {
        this.id = id;
        this.activityType = activityType;
        this.extendedAttributes = extendedAttributes;
    }

    public String getId() {
        return id;
    }

    public int getActivityType() {
        return activityType;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
