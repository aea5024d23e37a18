/* Stand-in for the workflow platform (see README): the choice of XPDL data types. */
package org.enhydra.shark.xpdl.elements;

public class DataTypes {

    private final BasicType basicType;

    public DataTypes(BasicType basicType) {
        this.basicType = basicType;
    }

    public BasicType getBasicType() {
        return basicType;
    }
}
