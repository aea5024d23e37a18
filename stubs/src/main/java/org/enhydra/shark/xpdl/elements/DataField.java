/* Stand-in for the workflow platform (see README): an XPDL data field (process variable declaration). */
package org.enhydra.shark.xpdl.elements;

public class DataField {

    private final String id;
    private final DataType dataType;

    public DataField(String id, BasicType basicType) {
        this.id = id;
        this.dataType = new DataType(basicType);
    }

    public String getId() {
        return id;
    }

    public DataType getDataType() {
        return dataType;
    }

    private String name;

    public DataField(String id, String name, BasicType basicType) {
        this(id, basicType);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
