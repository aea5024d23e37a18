/* Stand-in for the workflow platform (see README): a participant of a definition mapped to a user or group. */
package org.enhydra.shark.api.client.wfservice;

public class ParticipantMap {

    private String packageId;
    private String processDefinitionId;
    private String participantId;
    private String username;
    private boolean isGroupUser;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean getIsGroupUser() {
        return isGroupUser;
    }

    public void setIsGroupUser(boolean isGroupUser) {
        this.isGroupUser = isGroupUser;
    }
}
