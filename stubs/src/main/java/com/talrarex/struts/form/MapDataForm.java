/* Stand-in for the workflow platform (see README): the new participant mapping form (isGroup "TAK" for a group). */
package com.talrarex.struts.form;

public class MapDataForm extends org.apache.struts.action.ActionForm {

    private static final long serialVersionUID = 1L;

    private String packageId;
    private String procDefId;
    private String participantId;
    private String userName;
    private String isGroup;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(String procDefId) {
        this.procDefId = procDefId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(String isGroup) {
        this.isGroup = isGroup;
    }


}
