/*
 * Checks the session filter in two ways. Requests with no logged-in user go over HTTP to the
 * shared test server, which is started once for the whole class. The licence rules are driven by
 * calling the filter directly with Spring mock request, response and chain objects. A mock chain
 * records the request it was given, so a null request shows the filter stopped the call, and a
 * non-null request shows it let the call through.
 */
package com.talrarex.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ActiveSessionFilterTest {

    @BeforeAll
    static void start() throws Exception {
        // Started once before all tests, because every HTTP test below needs the running server.
        TestServer.start();
    }

    @Test
    void withoutSessionUserPagesForwardToLogin() throws Exception {
        // A page request with no session user still returns 200, not a redirect or 401. The body
        // carrying the authorization servlet's name shows the login page was served in its place.
        HttpResponse<String> page = TestServer.get(TestServer.browser(), "/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("UserAuthorizationServlet.customServlet"), page.body());
    }

    @Test
    void withoutSessionUserApiAndXhrRequestsGet401() throws Exception {
        assertEquals(401, TestServer.get(TestServer.browser(), "/api/anything").statusCode());
        // The X-Requested-With header marks a script call, so the filter answers 401 with a plain
        // message instead of serving the login page.
        HttpResponse<String> xhr = TestServer.get(TestServer.browser(), "/index.html", "X-Requested-With", "XMLHttpRequest");
        assertEquals(401, xhr.statusCode());
        assertEquals("User is not logged in!", xhr.body());
    }

    @Test
    void excludedUrlsPassWithoutSessionUser() throws Exception {
        // The login servlet's own URL must get through with no session. A "{success:false" answer
        // for bad credentials proves the servlet ran rather than the filter.
        HttpResponse<String> answer = TestServer.get(TestServer.browser(),
                "/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet?username=nobody&password=x");
        assertTrue(answer.body().startsWith("{success:false"), answer.body());
    }

    @Test
    void withoutLicenceOtherUsersAreLoggedOutAndAdminSeesTheLicencePage() throws Exception {
        ActiveSessionFilter filter = new ActiveSessionFilter();
        // An empty mock config is enough for init. The expected forwards below rely on no licence
        // being present.
        filter.init(new MockFilterConfig());

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/Tasks.do");
        request.getSession().setAttribute("username", "t_user");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        assertEquals("Logout.do", response.getForwardedUrl());
        // A null request on the chain means the filter never called it, so the user's request
        // stopped at the forward to logout.
        assertNull(chain.getRequest());

        request = new MockHttpServletRequest("GET", "/Tasks.do");
        request.getSession().setAttribute("username", "admin");
        response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        // The same URL for the admin user forwards to the licence page instead of logging out.
        assertEquals("License.do", response.getForwardedUrl());

        request = new MockHttpServletRequest("GET", "/License.do");
        request.getSession().setAttribute("username", "admin");
        chain = new MockFilterChain();
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        // The licence page itself passes for the admin. The chain received exactly this request
        // object.
        assertEquals(request, chain.getRequest());
    }
}
