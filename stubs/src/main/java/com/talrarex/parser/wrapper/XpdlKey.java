/* Stand-in for the workflow platform (see README): the translation key of an element of a process definition. */
package com.talrarex.parser.wrapper;

public class XpdlKey {

    private final String key;

    private XpdlKey(String key) {
        this.key = key;
    }

    public static XpdlKey forPackage(String packageId) {
        return new XpdlKey(packageId);
    }

    public XpdlKey forProcess(String processDefId) {
        return new XpdlKey(key + "." + processDefId);
    }

    public XpdlKey forParticipant(String participantId) {
        return new XpdlKey(key + "." + participantId);
    }

    public XpdlKey forActivity(String activityDefId) {
        return new XpdlKey(key + "." + activityDefId);
    }

    public String getKey() {
        return key;
    }

    /** The key of the element's description. */
    public String getKeyDesc() {
        return key + "_desc";
    }
}
