/*
 * Tests the login servlet on a running TestServer through HTTP clients. Before all tests, the
 * server is started, t_anna's row and admin's settings are removed, and both users are written
 * with known passwords. Each test posts username, password and domain as a form and checks how the
 * reply begins. The server runs without a licence: admin still signs in with license:false, while
 * any other user is refused before the password is checked.
 */
package com.talrarex.servlet.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.TestServer;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserAuthorizationServletTest {

    private static final String LOGIN = "/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet";

    @BeforeAll
    static void users() throws Exception {
        TestServer.start();
        TestServer.db().update("DELETE FROM usertable WHERE userid = 't_anna'");
        // Admin's settings are cleared so the LANGUAGE check can only see the value that this
        // login writes.
        TestServer.db().update("DELETE FROM pm_usersettings WHERE userid = 'admin'");
        // t_anna was deleted above, so only admin can conflict. In that case the upsert resets the
        // password to 'secret' and sets active to 1.
        TestServer.db().update("INSERT INTO usertable (userid, password, firstname, lastname) VALUES ('admin', 'secret', 'A', 'Admin'), ('t_anna', 'anna1', 'Anna', 'Nowak')"
                + " ON CONFLICT (userid) DO UPDATE SET password = 'secret', active = 1");
    }

    /**
     * The domain is always plusworkflow. The reply body is returned as text for prefix checks.
     */
    private static String login(HttpClient browser, String user, String password) throws Exception {
        return TestServer.post(browser, LOGIN, Map.of("username", user, "password", password, "domainId", "plusworkflow")).body();
    }

    @Test
    void administratorSignsInWithoutLicenceAndGetsLanguageSetting() throws Exception {
        HttpClient browser = TestServer.browser();
        String answer = login(browser, "admin", "secret");
        assertTrue(answer.startsWith("{success:true, license:false"), answer);
        assertEquals("pl", TestServer.db().queryForObject(
                "SELECT value FROM pm_usersettings WHERE userid = 'admin' AND setting = 'LANGUAGE'", String.class));
        // signed in: the filter now lets the session past its login check, up to the licence page
        assertTrue(TestServer.get(browser, "/").body().contains("Brak licencji"));
    }

    @Test
    void wrongPasswordIsRefusedAfterTheLicenceCheck() throws Exception {
        String answer = login(TestServer.browser(), "admin", "wrong");
        // license:true shows that the licence check passed for admin before the wrong password was
        // rejected.
        assertTrue(answer.startsWith("{success:false, license:true, msg: \"Autoryzacja_zakonczona_niepomyslnie"), answer);
    }

    @Test
    void otherUsersAreStoppedByTheMissingLicenceBeforeTheirPasswordIsChecked() throws Exception {
        // t_anna's password is correct, yet the reply has license:false, so the licence check
        // comes first.
        assertTrue(login(TestServer.browser(), "t_anna", "anna1").startsWith("{success:false, license:false"));
    }
}
