/* Stand-in for the workflow platform (see README): a variable or parameter type, with the Java class of its values. */
package com.valdador.pwfl.core.type;

public final class Type<T> {

    private final String name;
    private final Class<T> javaType;
    private final Type<?> elementType;

    Type(String name, Class<T> javaType, Type<?> elementType) {
        this.name = name;
        this.javaType = javaType;
        this.elementType = elementType;
    }

    public String getName() {
        return name;
    }

    public Class<T> getJavaType() {
        return javaType;
    }

    public boolean isArray() {
        return elementType != null;
    }

    /** The type of one element for an array type, else the type itself. */
    public Type<?> getBasicType() {
        return elementType == null ? this : elementType;
    }

    /** The value converted to this type's Java class. */
    @SuppressWarnings("unchecked")
    public T read(Object value) {
        return (T) TypeConverter.convert(value, this);
    }

    @Override
    public String toString() {
        return name;
    }
}
