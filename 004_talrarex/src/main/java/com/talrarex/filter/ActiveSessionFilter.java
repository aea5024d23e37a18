/*
 * Servlet filter that lets a request through only when its session has a logged-in user, except
 * OPTIONS requests and paths starting with an excluded prefix. init extends the exclusion list
 * from a system parameter and from the filter's "excludes" init parameter. For a missing user,
 * doFilter answers 401 to XHR and API calls and forwards other requests to the login page, keeping
 * the original path and query in a request attribute. For a logged-in user it checks the trial and
 * main licenses, then activates that user's context for the rest of the chain and deactivates it
 * afterwards.
 */
package com.talrarex.filter;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.service.TrialService;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.util.UrlPathHelper;

public class ActiveSessionFilter implements Filter {

    private static final Logger log = Logger.getLogger(ActiveSessionFilter.class);
    /**
     * Path prefixes served without a login; matched with startsWith, so each entry also covers
     * longer paths. Being static, every init call appends to this same array, so a second filter
     * instance adds the entries again.
     */
    private static String[] excludes = {"/com.talrarex.servlet.authorization.GetDomainListServlet.customServlet",
        "/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet", "/api/authentication/login",
        "/api/authentication/logout", "/api/authentication/domains", "/sso/login", "/sso/perform", "/api/init/database/embedded",
        "/api/init/database/standalone", "/api/translation/bundle/cached/plusworkflow"};
    /**
     * Prefixes the admin may still reach while the license blocks everything.
     */
    private static String[] licenseExcludes = {"/License.do",
        "/com.valdador.pwfl.servlet.LicenseLoad.customServlet",
        "/com.valdador.pwfl.servlet.LicensePreview.customServlet",
        "/com.valdador.pwfl.servlet.LicenseRestrictions.customServlet",
        "/Login.do", "/LoginManual.do",
        "/Logout.do", "/com.talrarex.struts.action.LogoutAction",
        "/api/trial"
    };
    private UrlPathHelper pathHelper = new UrlPathHelper();
    /**
     * Looked up once, when the filter object is constructed.
     */
    private TrialService trialService = SpringContext.getBean(TrialService.class);

    @Override
    public void init(FilterConfig config) throws ServletException {
        // When file authorization is off, document and file URLs are excluded so they open without
        // a session.
        Boolean authorizeUserForFile = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);
        if (authorizeUserForFile == false) {
            String[] fileUrls = {"/Goto.do", "/ShowDocumentFromArchive.do", "/com.talrarex.servlet.ShowFileServlet.customServlet", "/ShowFile.do", "/com.talrarex.servlet.DocumentInformationServlet.customServlet", "/api/documents/get"};
            excludes = (String[]) ArrayUtils.addAll(excludes, fileUrls);
        }
        // Comma-separated extra prefixes; entries are not trimmed, so a space after a comma
        // becomes part of the prefix.
        String excludesParam = config.getInitParameter("excludes");
        if (excludesParam != null) {
            String[] urls = excludesParam.split(",");
            excludes = (String[]) ArrayUtils.addAll(excludes, urls);
        }

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        final HttpServletRequest req = (HttpServletRequest) request;
        log.debug("method: " + req.getMethod());

        /**
         * Jeśli jest to options, chcemy aby przeszło do końca.
         */
        if (req.getMethod().equals("OPTIONS")) {
            chain.doFilter(request, response);
            return;
        }
        log.debug(req.getParameter("typ"));

        final HttpServletResponse resp = (HttpServletResponse) response;

        // getSession() creates a session when none exists, so the username attribute alone decides
        // login state.
        final HttpSession session = req.getSession();
        log.debug("sessionId: " + session.getId());

        // The path excludes the context path, matching the form of the prefixes above.
        String requestUrl = pathHelper.getPathWithinApplication(req);
        log.debug("Wywołano request: " + requestUrl);
        if (isExcluded(requestUrl)) {
            log.info("Url żądania znajduje się na liście adresów wykluczonych.");
            chain.doFilter(request, response);
            return;
        }

        final String username = (String) session.getAttribute("username");
        log.debug("Zalogowany użytkownik: " + username);
        if (StringUtils.isEmpty(username)) {
            log.info("Użytkownik w sesji: " + session.getId() + " nie jest zalogowany!");
            log.debug(req.getServletPath());
            // An XHR header or a servlet path containing /api gets a bare 401 with a text body
            // rather than the login page.
            if (isXHR(req) || req.getServletPath().contains("/api")) {
                log.debug("Żądanie wywołane przy pomocy XHR. Zwracam kod 401.");
                resp.setStatus(401);
                resp.getWriter().write("User is not logged in!");
            } else {
                Map<String, String[]> parameterMap = req.getParameterMap();

                // For example /Foo.do with a=1 and b="x y" becomes /Foo.do?a=1&b=x+y.
                requestUrl += getUrlFromParameterMap(parameterMap);
                req.setAttribute("redirectUrl", requestUrl);
                req.getRequestDispatcher("/Login.do").forward(request, response);
            }
        } else {
            TrialLicense trialLicense = this.trialService.readLicense();

            LicenseData license = LicenseAccessor.getInstance();

            // The block applies only when the trial license is invalid and the main license blocks
            // everything; every other user is sent to logout, and admin to the license page unless
            // the path is license-related.
            if (!trialLicense.isValid() && license.isAllBlocked()) {
                if (!username.equals("admin")) {
                    req.getRequestDispatcher("Logout.do").forward(request, response);
                    return;
                } else {
                    if (!isLicenseExcluded(requestUrl)) {
                        req.getRequestDispatcher("License.do").forward(request, response);
                        return;
                    }
                }
            }

            // Deactivated in finally so an exception further down the chain still ends the user
            // context.
            UserContext.activate(UserInfoCache.get().get(username));
            try {
                chain.doFilter(request, response);
            } finally {
                UserContext.deactivate();
            }
        }
    }

    /**
     * Appends name=value& for each value of each parameter and cuts the last character; for
     * example {a:[1,2]} gives ?a=1&a=2, and an empty map gives an empty string because only the
     * "?" is cut.
     */
    private String getUrlFromParameterMap(Map<String, String[]> parameterMap) {
        log.debug("Zamieniam mape parametrow na ciąg znaków");
        StringBuilder sb = new StringBuilder("?");
        for (Map.Entry< String, String[]> parameter : parameterMap.entrySet()) {
            String parameterName = parameter.getKey();
            String[] parametervalue = parameter.getValue();
            for (String value : parametervalue) {
                sb.append(encodeParam(parameterName)).append("=").append(encodeParam(value)).append("&");
            }
        }
        final String returnUrl = sb.substring(0, sb.length() - 1);
        log.debug("Zamieniono: " + returnUrl);
        return returnUrl;
    }

    private String encodeParam(String value) {
        try {
            // Form encoding, so a space becomes "+"; UTF-8 is a standard charset, so the catch
            // wraps an exception not expected in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isXHR(HttpServletRequest request) {
        String header = request.getHeader("X-Requested-With");
        // The header must match exactly, including case.
        if (header != null && "XMLHttpRequest".equals(header)) {
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {

    }

    private boolean isExcluded(String path) {
        for (String exclude : excludes) {
            if (path.startsWith(exclude)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix match, so "/api/trial" also admits "/api/trial/status".
     */
    private boolean isLicenseExcluded(String path) {
        for (String exclude : licenseExcludes) {
            if (path.startsWith(exclude)) {
                return true;
            }
        }
        return false;
    }
}
