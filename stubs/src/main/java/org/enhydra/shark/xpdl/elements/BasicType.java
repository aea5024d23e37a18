/* Stand-in for the workflow platform (see README): an XPDL basic type (STRING, INTEGER, FLOAT, DATETIME, BOOLEAN ...). */
package org.enhydra.shark.xpdl.elements;

public class BasicType {

    private final String type;

    public BasicType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
