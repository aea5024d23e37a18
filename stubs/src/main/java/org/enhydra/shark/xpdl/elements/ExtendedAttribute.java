/* Stand-in for the workflow platform (see README): an XPDL extended attribute (name and value). */
package org.enhydra.shark.xpdl.elements;

public class ExtendedAttribute {

    private final String name;
    private final String value;

    public ExtendedAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getVValue() {
        return value;
    }
}
