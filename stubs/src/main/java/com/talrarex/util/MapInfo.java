/* Stand-in for the workflow platform (see README): a participant mapping row (package, process definition, participant, user). */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MapInfo {

    private String m_sUserName;
    private String m_sPkgId;
    private String m_sProcDefId;
    private String m_sParticipantId;
}
