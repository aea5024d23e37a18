/* Stand-in for the workflow platform (see README): signing users in at an LDAP domain (pm_domains). */
package com.talrarex.ldap;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;

import java.text.MessageFormat;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

public class LDAPManager {

    /** Whether the domain's LDAP server accepts the user's password. */
    public boolean AuthorizeUserInDomain(String userName, String password, String domainId) {
        DomainTable domain = new DBManagement().getDomain(domainId);
        if (domain == null || password == null || password.isEmpty()) {
            return false;
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, domain.getUrl());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, MessageFormat.format(domain.getUserDnPattern(), userName));
        env.put(Context.SECURITY_CREDENTIALS, password);
        try {
            new InitialDirContext(env).close();
            return true;
        } catch (NamingException e) {
            return false;
        }
    }
}
