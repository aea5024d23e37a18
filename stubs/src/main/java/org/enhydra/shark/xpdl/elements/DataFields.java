/* Stand-in for the workflow platform (see README): the XPDL data-field collection. */
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;

public class DataFields extends ArrayList<DataField> {
}
