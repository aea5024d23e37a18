/* Stand-in for the workflow platform (see README): reading extended attributes. */
package com.valdador.pwfl.form.util;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

public class ExtAttrUtils {

    /** The value of the first attribute of that name, or null. */
    public static String getExtAttrValue(ExtendedAttributes attributes, String name) {
        for (ExtendedAttribute attribute : attributes) {
            if (attribute.getName().equals(name)) {
                return attribute.getVValue();
            }
        }
        return null;
    }
}
