/* Stand-in for the workflow platform (see README): a process type (definition) that can be started. */
package com.talrarex.util;

public class ProcesType {

    private final String sName;
    private final String sProcTypeId;
    private String sDescription;
    private String sPackageId;

    public ProcesType(String name, String procTypeId) {
        this.sName = name;
        this.sProcTypeId = procTypeId;
    }

    public String getSName() {
        return sName;
    }

    public String getSProcTypeId() {
        return sProcTypeId;
    }

    public String getSDescription() {
        return sDescription;
    }

    public void setSDescription(String description) {
        this.sDescription = description;
    }

    public String getSPackageId() {
        return sPackageId;
    }

    public void setSPackageId(String packageId) {
        this.sPackageId = packageId;
    }
}
