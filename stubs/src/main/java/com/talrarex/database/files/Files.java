/* Stand-in for the workflow platform (see README): a file of the older file store: its system name, the
 * folder it lies in and its original name. */
package com.talrarex.database.files;

public class Files {

    private final String name;
    private final String path;
    private final String org_name;

    public Files(String name, String path, String orgName) {
        this.name = name;
        this.path = path;
        this.org_name = orgName;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getOrg_name() {
        return org_name;
    }
}
