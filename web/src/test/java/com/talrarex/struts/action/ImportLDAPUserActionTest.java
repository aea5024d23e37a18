/*
 * Runs the LDAP user import against an in-memory directory. The directory is started once on a
 * loopback port picked at runtime and holds one person entry. A pm_domains row points at it. Both
 * tests expect the user list page with an error and no user or group created. Teardown stops the
 * directory and removes the domain, the group and any ldap_ users.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.UserInfo;
import com.talrarex.web.Platform;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.valdador.pwfl.tools.Try;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The LDAP user import of the user page, against an in-memory directory; the licence allows no users, so it is refused. */
class ImportLDAPUserActionTest {

    /**
     * Shared by setup and teardown.
     */
    private static InMemoryDirectoryServer directory;
    /**
     * Id of the domain row, sent as domainId.
     */
    private static long domain;

    @BeforeAll
    static void directory() throws Exception {
        Platform.harness();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=ldap,dc=test");
        // Port 0 lets the system choose a free port, which is read back with getListenPort for the
        // domain URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        // Entries are added parent first, since a directory entry needs its parent to exist.
        directory.add("dn: dc=ldap,dc=test", "objectClass: top", "objectClass: domain", "dc: ldap");
        directory.add("dn: ou=people,dc=ldap,dc=test", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=ldap_jan,ou=people,dc=ldap,dc=test", "objectClass: inetOrgPerson", "uid: ldap_jan", "cn: Jan Kowal",
                "givenName: Jan", "sn: Kowal");
        Platform.db().update("DELETE FROM pm_domains WHERE domainname = 'ldap_dom'");
        // {0} in the DN pattern stands for the login, e.g. ldap_jan gives
        // uid=ldap_jan,ou=people,dc=ldap,dc=test; RETURNING id hands back the new row's id.
        domain = Platform.db().queryForObject("INSERT INTO pm_domains (domainname, url, userdnpattern) VALUES ('ldap_dom', ?, ?) RETURNING id",
                Long.class, "ldap://localhost:" + directory.getListenPort(), "uid={0},ou=people,dc=ldap,dc=test");
    }

    @AfterAll
    static void stop() {
        directory.shutDown(true);
        Platform.db().update("DELETE FROM pm_domains WHERE domainname = 'ldap_dom'");
        Platform.db().update("DELETE FROM grouptable WHERE groupid = 'ldap_group'");
        // The backslash escapes the underscore in LIKE, so only logins starting with a literal
        // "ldap_" are removed.
        Platform.db().update("DELETE FROM usertable WHERE userid LIKE 'ldap\\_%'");
    }

    @SuppressWarnings("unchecked")
    private static List<String> listed() {
        List<String> logins = new ArrayList<String>();
        for (UserInfo user : (List<UserInfo>) Try.lastRequest.getAttribute("usersInfo")) {
            logins.add(user.getM_sUserName());
        }
        return logins;
    }

    @Test
    void theImportIsRefusedByTheLicenceAndTheUserListIsShown() throws Exception {
        assertEquals("/pages/administration/importedUsers.jsp", Platform.http("POST", "/ImportLDAPUser.do", "domainId=" + domain,
                "searchFilter=(uid=ldap_*)", "toDefaultGroup=true", "createGroup=true", "ldapUserGroupName=ldap_group").getForwardedUrl());
        assertEquals("error", Try.lastRequest.getAttribute("messageType"));
        // The licence allows 0 users, and the message ends with that number.
        assertEquals("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej 0.", Try.lastRequest.getAttribute("message"));
        assertNull(Try.lastRequest.getAttribute("auditSuccess"));
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM usertable WHERE userid = 'ldap_jan'", Integer.class));
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM grouptable WHERE groupid = 'ldap_group'", Integer.class));
        assertTrue(listed().contains("admin"));
        // The total is the listed count as a string, while the page size is fixed at 25.
        assertEquals(String.valueOf(listed().size()), Try.lastRequest.getAttribute("iMaxPageSize"));
        assertEquals("25", Try.lastRequest.getAttribute("iPageSize"));
    }

    @Test
    void withoutADomainOrASessionUserNothingIsImported() throws Exception {
        // An empty domainId is refused before any directory lookup, yet the user list is still
        // shown.
        assertEquals("/pages/administration/importedUsers.jsp", Platform.http("POST", "/ImportLDAPUser.do", "domainId=",
                "searchFilter=(uid=*)").getForwardedUrl());
        assertEquals("error", Try.lastRequest.getAttribute("messageType"));
        assertEquals("Musisz_wybrac_domene", Try.lastRequest.getAttribute("message"));
        assertTrue(listed().contains("admin"));
        // Without a signed-in user, the null last argument, the action forwards to logout.
        assertEquals("/Logout.do", Platform.harness().http("POST", "/ImportLDAPUser.do", Map.of("domainId", String.valueOf(domain)), null)
                .getForwardedUrl());
    }
}
