/* Stand-in for the workflow platform (see README): the workflow processes element of an XPDL package (the parent of its processes). */
package org.enhydra.shark.xpdl.elements;

public class WorkflowProcesses {

    private final Package parent;

    WorkflowProcesses(Package parent) {
        this.parent = parent;
    }

    public Package getParent() {
        return parent;
    }
}
