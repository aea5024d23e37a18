/* Stand-in for the workflow platform (see README): the mappings of definitions' participants to users and groups. */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

public interface ParticipantMappingAdministration {

    ParticipantMap createParticipantMap();

    void addParticipantMapping(ParticipantMap map) throws BaseException;

    void removeParticipantMapping(ParticipantMap map) throws BaseException;

    /** The participants the deployed definitions declare. */
    ParticipantMap[] getAllParticipants() throws BaseException;
}
