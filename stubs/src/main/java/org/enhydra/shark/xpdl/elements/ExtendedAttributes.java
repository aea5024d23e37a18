/* Stand-in for the workflow platform (see README): the extended attributes of an XPDL element. */
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.Map;

public class ExtendedAttributes extends ArrayList<ExtendedAttribute> {

    private static final long serialVersionUID = 1L;

    public ExtendedAttributes() {
    }

    public ExtendedAttributes(Map<String, String> attributes) {
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            add(new ExtendedAttribute(attribute.getKey(), attribute.getValue()));
        }
    }

    /** The first attribute of that name, or null. */
    public ExtendedAttribute getFirstExtendedAttributeForName(String name) {
        for (ExtendedAttribute attribute : this) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public boolean containsElement(String name) {
        return getFirstExtendedAttributeForName(name) != null;
    }
}
