/* Stand-in for the workflow platform (see README): signing users in at an LDAP domain (pm_domains), and
 * importing users from an LDAP directory (JNDI): the domain is found by its name; the users are the entries
 * with a uid under the DN path that match the import filter, their names from givenName and sn, the e-mail
 * address from mail. New users are added, existing ones are updated only when synchronizing; with
 * toDefaultGroup they join the default group (created first when createGroup is set). More active users than
 * the licence allows stops the import before anything is written. The user page's import searches below the
 * parent of the domain's user DN pattern (uid={0},ou=people,dc=example,dc=com: ou=people,dc=example,dc=com). */
package com.talrarex.ldap;

import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import java.util.ArrayList;
import java.util.List;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import org.springframework.jdbc.core.JdbcTemplate;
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

    public static void addUsersFromLdap(String domain, String filter, String group, boolean toDefaultGroup, boolean toLdapGroup,
            boolean createGroup) throws TooManyUsersException, NamingException {
        List<String> patterns = new JdbcTemplate(DataSourceFactory.getDataSource())
                .queryForList("SELECT userdnpattern FROM pm_domains WHERE domainname = ? ORDER BY id", String.class, domain);
        if (patterns.isEmpty() || patterns.get(0) == null) {
            throw new IllegalArgumentException("No domain " + domain);
        }
        javax.naming.ldap.LdapName pattern = new javax.naming.ldap.LdapName(patterns.get(0));
        addUsersFromLdap(domain, pattern.getPrefix(pattern.size() - 1).toString(), filter, group, toDefaultGroup, toLdapGroup,
                createGroup, false, null, null, null, false, false);
    }

    public static void addUsersFromLdap(String domain, String dn, String filter, String group, boolean toDefaultGroup,
            boolean toLdapGroup, boolean createGroup, boolean synchronize, String deactivationGroups, String defaultUser,
            String excludedGroups, boolean skipSubstitutions, boolean skipNotifications) throws TooManyUsersException {
        JdbcTemplate jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
        List<String> urls = jdbc.queryForList("SELECT url FROM pm_domains WHERE domainname = ?", String.class, domain);
        if (urls.isEmpty()) {
            throw new IllegalArgumentException("No domain " + domain);
        }
        List<String[]> users = new ArrayList<String[]>();
        Hashtable<String, String> environment = new Hashtable<String, String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, urls.get(0));
        try {
            InitialLdapContext context = new InitialLdapContext(environment, null);
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                String search = filter == null || filter.trim().isEmpty() ? "(uid=*)" : "(&(uid=*)" + filter.trim() + ")";
                NamingEnumeration<SearchResult> results = context.search(dn, search, controls);
                while (results.hasMore()) {
                    Attributes attributes = results.next().getAttributes();
                    users.add(new String[] {value(attributes, "uid"), value(attributes, "givenName"), value(attributes, "sn"),
                            value(attributes, "mail")});
                }
            } finally {
                context.close();
            }
        } catch (NamingException e) {
            throw new IllegalStateException("LDAP search in " + dn + " failed: " + e.getMessage(), e);
        }
        int added = 0;
        for (String[] user : users) {
            if (jdbc.queryForList("SELECT 1 FROM usertable WHERE userid = ?", user[0]).isEmpty()) {
                added++;
            }
        }
        int active = jdbc.queryForObject("SELECT count(*) FROM usertable WHERE active = 1", Integer.class);
        if (active + added > LicenseAccessor.getInstance().getMaxUsers()) {
            throw new TooManyUsersException("The licence allows " + LicenseAccessor.getInstance().getMaxUsers() + " users");
        }
        if (toDefaultGroup && createGroup && group != null && !group.isEmpty()) {
            jdbc.update("INSERT INTO grouptable (groupid) VALUES (?) ON CONFLICT (groupid) DO NOTHING", group);
        }
        for (String[] user : users) {
            if (jdbc.queryForList("SELECT 1 FROM usertable WHERE userid = ?", user[0]).isEmpty()) {
                jdbc.update("INSERT INTO usertable (userid, firstname, lastname, email) VALUES (?, ?, ?, ?)", user[0], user[1], user[2], user[3]);
            } else if (synchronize) {
                jdbc.update("UPDATE usertable SET firstname = ?, lastname = ?, email = ? WHERE userid = ?", user[1], user[2], user[3], user[0]);
            }
            if (toDefaultGroup && group != null && !group.isEmpty()) {
                jdbc.update("INSERT INTO groupuser (groupid, userid) SELECT g.objectid, u.objectid FROM grouptable g, usertable u"
                        + " WHERE g.groupid = ? AND u.userid = ? ON CONFLICT DO NOTHING", group, user[0]);
            }
        }
    }

    private static String value(Attributes attributes, String name) throws NamingException {
        Attribute attribute = attributes.get(name);
        return attribute == null ? null : String.valueOf(attribute.get());
    }
}
