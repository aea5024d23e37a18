/* Stand-in for the workflow platform (see README): serves the platform's "/<class>.customServlet" URLs by
 * running that servlet class ("/CUF.X.customServlet" is com.talrarex.servlet.extension.CUF.X). */
package com.valdador.pwfl.web;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomServletDispatcher extends HttpServlet {

    private static final String SUFFIX = ".customServlet";
    private final Map<String, HttpServlet> servlets = new ConcurrentHashMap<String, HttpServlet>();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath();
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - SUFFIX.length());
        HttpServlet servlet = servlets.get(name);
        if (servlet == null) {
            Class<?> type = find(name);
            if (type == null || !HttpServlet.class.isAssignableFrom(type)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, name);
                return;
            }
            try {
                servlet = (HttpServlet) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e);
            }
            servlet.init(getServletConfig());
            servlets.put(name, servlet);
        }
        servlet.service(request, response);
    }

    private Class<?> find(String name) {
        for (String className : new String[] {name, "com.talrarex.servlet.extension." + name}) {
            try {
                return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                // try the next form
            }
        }
        return null;
    }
}
