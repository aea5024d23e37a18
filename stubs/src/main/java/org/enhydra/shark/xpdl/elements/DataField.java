/* Stand-in for the workflow platform (see README): an XPDL data field (process variable declaration). */
package org.enhydra.shark.xpdl.elements;

public class DataField {

    private final String id;
    private final String name;
    private final DataType dataType;
    private final ExtendedAttributes extendedAttributes;

    public DataField(String id, BasicType basicType) {
        this(id, id, basicType, new ExtendedAttributes());
    }

    public DataField(String id, String name, BasicType basicType, ExtendedAttributes extendedAttributes) {
        this.id = id;
        this.name = name;
        this.dataType = new DataType(basicType);
        this.extendedAttributes = extendedAttributes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}
