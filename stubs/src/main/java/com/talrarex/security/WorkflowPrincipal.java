/* Stand-in for the workflow platform (see README): the credentials given at login. */
package com.talrarex.security;

public class WorkflowPrincipal {

    private final String userName;
    private final String password;
    private final String domainId;
    private final String domainName;

    public WorkflowPrincipal(String userName, String password) {
        this(userName, password, null, null);
    }

    public WorkflowPrincipal(String userName, String password, String domainId, String domainName) {
        this.userName = userName;
        this.password = password;
        this.domainId = domainId;
        this.domainName = domainName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getDomainName() {
        return domainName;
    }
}
