/* Stand-in for the workflow platform (see README): a variable of a process definition; as a row of an activity's
 * documents also the document (m_sOwner is the user viewing it, the performer the user the activity is assigned to). */
package com.talrarex.util;

import com.talrarex.database.files.ExtendedDocumentData;

import lombok.Getter;
import lombok.Setter;

public class ActivityVariable {

    private final String m_sVariableName;
    public String m_sOwner;
    @Getter @Setter private Long iID;
    @Getter @Setter private String sProcessId;
    @Getter @Setter private String sActivityId;
    @Getter @Setter private String sPerformer;
    @Getter @Setter private ExtendedDocumentData extendedDocumentData;

    public ActivityVariable(String variableName) {
        this.m_sVariableName = variableName;
    }

    public String getM_sVariableName() {
        return m_sVariableName;
    }
}
