/* Stand-in for the workflow platform (see README): the XPDL data-field collection. */
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;

public class DataFields extends ArrayList<DataField> {

    /** The data field of that id, or null. */
    public DataField getDataField(String id) {
        for (DataField field : this) {
            if (field.getId().equals(id)) {
                return field;
            }
        }
        return null;
    }
}
