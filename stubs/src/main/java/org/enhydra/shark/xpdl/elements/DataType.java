/* Stand-in for the workflow platform (see README): an XPDL data type. */
package org.enhydra.shark.xpdl.elements;

public class DataType {

    private final DataTypes dataTypes;

    public DataType(BasicType basicType) {
        this.dataTypes = new DataTypes(basicType);
    }

    public DataTypes getDataTypes() {
        return dataTypes;
    }
}
