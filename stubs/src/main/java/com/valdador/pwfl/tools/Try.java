/* Stand-in for the workflow platform (see README): the try harness. It does the host's part for a
 * try and no more: it starts the web application as web.xml joins it (context parameters,
 * listeners, servlets) on a mock servlet context, runs one job from its start and prints what
 * comes back. Requests are dispatched in-process behind the filter, with a session user.
 *
 *   Try http METHOD PATH [name=value ...] [--user LOGIN]
 */
package com.valdador.pwfl.tools;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfoCache;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Try {

    private final MockServletContext context;
    private final Document webXml;
    private final List<Object> listeners = new ArrayList<Object>();

    public Try(String webappDir) throws Exception {
        context = new MockServletContext("file:" + new File(webappDir).getAbsolutePath(), new FileSystemResourceLoader());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        webXml = factory.newDocumentBuilder().parse(new File(webappDir, "WEB-INF/web.xml"));
        for (Element param : elements(webXml.getDocumentElement(), "context-param")) {
            context.addInitParameter(text(param, "param-name"), text(param, "param-value"));
        }
        for (Element listener : elements(webXml.getDocumentElement(), "listener")) {
            Object instance = Class.forName(text(listener, "listener-class")).getDeclaredConstructor().newInstance();
            if (instance instanceof ServletContextListener) {
                ((ServletContextListener) instance).contextInitialized(new ServletContextEvent(context));
            }
            listeners.add(instance);
        }
    }

    /** Dispatches one request to the servlet that web.xml maps to the path, as a signed-in user. */
    public MockHttpServletResponse http(String method, String path, Map<String, String> params, String user) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(context, method, path);
        MockHttpSession session = new MockHttpSession(context);
        for (Object listener : listeners) {
            if (listener instanceof HttpSessionListener) {
                ((HttpSessionListener) listener).sessionCreated(new HttpSessionEvent(session));
            }
        }
        request.setSession(session);
        request.setParameters(params);
        Element servlet = servletFor(path, request);
        MockHttpServletResponse response = new MockHttpServletResponse();
        if (servlet == null) {
            response.setStatus(404);
            return response;
        }
        if (user != null) {
            session.setAttribute("username", user);
            UserContext.activate(UserInfoCache.get().get(user));
        }
        MockServletConfig config = new MockServletConfig(context, text(servlet, "servlet-name"));
        for (Element param : elements(servlet, "init-param")) {
            config.addInitParameter(text(param, "param-name"), text(param, "param-value"));
        }
        HttpServlet instance = (HttpServlet) Class.forName(text(servlet, "servlet-class")).getDeclaredConstructor().newInstance();
        try {
            instance.init(config);
            instance.service(request, response);
        } finally {
            UserContext.deactivate();
        }
        return response;
    }

    /** Finds the mapped servlet and sets the request's servlet path and path info as a container would. */
    private Element servletFor(String path, MockHttpServletRequest request) {
        for (Element mapping : elements(webXml.getDocumentElement(), "servlet-mapping")) {
            for (Element pattern : elements(mapping, "url-pattern")) {
                String p = pattern.getTextContent().trim();
                boolean prefix = p.endsWith("/*") && (path + "/").startsWith(p.substring(0, p.length() - 1));
                if (prefix) {
                    request.setServletPath(p.substring(0, p.length() - 2));
                    request.setPathInfo(path.substring(p.length() - 2));
                } else if (p.startsWith("*.") ? path.endsWith(p.substring(1)) : path.equals(p)) {
                    request.setServletPath(path);
                } else {
                    continue;
                }
                String name = text(mapping, "servlet-name");
                for (Element servlet : elements(webXml.getDocumentElement(), "servlet")) {
                    if (name.equals(text(servlet, "servlet-name"))) {
                        return servlet;
                    }
                }
            }
        }
        return null;
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !"http".equals(args[0])) {
            System.err.println("usage: Try http METHOD PATH [name=value ...] [--user LOGIN]");
            System.exit(2);
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        String user = null;
        for (int i = 3; i < args.length; i++) {
            if ("--user".equals(args[i])) {
                user = args[++i];
            } else {
                int eq = args[i].indexOf('=');
                params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        Try harness = new Try(System.getProperty("webapp", "src/main/webapp"));
        MockHttpServletResponse response = harness.http(args[1], args[2], params, user);
        System.out.println("HTTP " + response.getStatus() + (response.getContentType() == null ? "" : " " + response.getContentType()));
        if (response.getForwardedUrl() != null) {
            System.out.println("forwarded to " + response.getForwardedUrl());
        }
        if (response.getRedirectedUrl() != null) {
            System.out.println("redirected to " + response.getRedirectedUrl());
        }
        System.out.println(response.getContentAsString());
        System.exit(0);
    }
}
