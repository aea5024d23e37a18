/* Stand-in for the workflow platform (see README): an XPDL workflow process with its data fields. */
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
}
