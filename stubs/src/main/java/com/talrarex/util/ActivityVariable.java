/* Stand-in for the workflow platform (see README): a variable of a process definition, or a document of an activity
 * (its file name, with the document's data). */
package com.talrarex.util;

public class ActivityVariable {

    private final String m_sVariableName;

    public ActivityVariable(String variableName) {
        this.m_sVariableName = variableName;
    }

    public String getM_sVariableName() {
        return m_sVariableName;
    }

    private com.talrarex.database.files.ExtendedDocumentData extendedDocumentData;

    public com.talrarex.database.files.ExtendedDocumentData getExtendedDocumentData() {
        return extendedDocumentData;
    }

    public void setExtendedDocumentData(com.talrarex.database.files.ExtendedDocumentData extendedDocumentData) {
        this.extendedDocumentData = extendedDocumentData;
    }
}
