/* Stand-in for the workflow platform (see README): sign-in by a simple bind to the domain's LDAP server. */
package com.talrarex.security.authentication;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.security.WorkflowPrincipal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpSession;

public class LdapAuthenticator implements Authenticator {

    private final WorkflowPrincipal principal;
    private final HttpSession session;

    public LdapAuthenticator(WorkflowPrincipal principal, HttpSession session) {
        this.principal = principal;
        this.session = session;
    }

    @Override
    public boolean authenticate() {
        DomainTable domain = new DBManagement().getDomain(principal.getDomainId());
        if (domain == null || principal.getPassword() == null || principal.getPassword().isEmpty()) {
            return false;
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, domain.getUrl());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, domain.getUserDnPattern().replace("{0}", principal.getUserName()));
        env.put(Context.SECURITY_CREDENTIALS, principal.getPassword());
        try {
            new InitialDirContext(env).close();
        } catch (NamingException e) {
            return false;
        }
        session.setAttribute("username", domain.getDomainName() + "/" + principal.getUserName());
        return true;
    }
}
