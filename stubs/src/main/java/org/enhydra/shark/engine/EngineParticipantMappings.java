/* Stand-in for the workflow platform (see README): participants of the deployed definitions (pm_roles: package,
 * process definition, participant id) and their mappings to users and groups (pm_participantmappings). */
package org.enhydra.shark.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;

public class EngineParticipantMappings implements ParticipantMappingAdministration {

    @Override
    public ParticipantMap createParticipantMap() {
        return new ParticipantMap();
    }

    @Override
    public void addParticipantMapping(ParticipantMap map) {
        Engine.jdbc().update("INSERT INTO pm_participantmappings (packageid, processdefid, participantid, username, isgroupuser) "
                + "VALUES (?, ?, ?, ?, ?)", map.getPackageId(), map.getProcessDefinitionId(), map.getParticipantId(),
                map.getUsername(), map.getIsGroupUser());
    }

    @Override
    public void removeParticipantMapping(ParticipantMap map) {
        Engine.jdbc().update("DELETE FROM pm_participantmappings WHERE packageid = ? AND processdefid IS NOT DISTINCT FROM ? "
                + "AND participantid = ? AND username = ? AND isgroupuser = ?", map.getPackageId(), map.getProcessDefinitionId(),
                map.getParticipantId(), map.getUsername(), map.getIsGroupUser());
    }

    @Override
    public ParticipantMap[] getAllParticipants() {
        List<ParticipantMap> participants = new ArrayList<ParticipantMap>();
        for (Map<String, Object> row : Engine.jdbc().queryForList("SELECT packageid, processdefid, roleid FROM pm_roles ORDER BY id")) {
            ParticipantMap participant = new ParticipantMap();
            participant.setPackageId((String) row.get("packageid"));
            participant.setProcessDefinitionId((String) row.get("processdefid"));
            participant.setParticipantId((String) row.get("roleid"));
            participants.add(participant);
        }
        return participants.toArray(new ParticipantMap[0]);
    }
}
