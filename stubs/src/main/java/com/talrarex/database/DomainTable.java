/* Stand-in for the workflow platform (see README): an LDAP domain the users can sign in from (pm_domains). */
package com.talrarex.database;

public class DomainTable {

    private Long id;
    private String domainName;
    private String url;
    private String userDnPattern;

    public DomainTable(Long id, String domainName, String url, String userDnPattern) {
        this.id = id;
        this.domainName = domainName;
        this.url = url;
        this.userDnPattern = userDnPattern;
    }

    public Long getId() {
        return id;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getUrl() {
        return url;
    }

    /** The user's LDAP name, with {0} for the login. */
    public String getUserDnPattern() {
        return userDnPattern;
    }
}
