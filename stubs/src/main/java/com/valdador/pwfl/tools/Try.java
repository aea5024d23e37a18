/* Stand-in for the workflow platform (see README): the try harness. It does the host's part for a
 * try and no more: it starts the web application as web.xml joins it (context parameters,
 * listeners, servlets) on a mock servlet context, runs one job from its start and prints what
 * comes back. Requests are dispatched in-process behind the filter, with a session user.
 *
 *   Try http METHOD PATH [name=value ...] [--body JSON_FILE] [--user LOGIN]
 *   Try process XPDL_FILE PROCESS_DEF_ID [variable=value ...] [--user LOGIN]
 *   Try accept PROCESS_ID ACTIVITY_ID [variable=value ...] [--user LOGIN]
 *   Try KIND ID [--process PROCESS_ID] [--activity ACTIVITY_ID] [--query TEXT] [parameter=value ...] [--user LOGIN]
 *       KIND: application, validator, setter, datachooser, task (scheduled task; "class#method" for a
 *       task method planned by class and method), customvalidator (older-kind validator); a validator
 *       with --form STATE_JSON_FILE runs its callback script on that form state, when the result carries
 *       a callback, and prints the state after
 *   Try function EXPRESSION [--process PROCESS_ID]
 *   Try form STATE_JSON_FILE ACTION [--event EVENT] [--bound ID] [--settings] [parameter=value ...] [--user LOGIN]
 *       runs a form action's script (with --settings its settings form; a component's or a scheduled
 *       task's settings form by its id) on a form state (see FormState, FormScripts) and prints the state after;
 *       EVENT: load (default), change:ID, change:ID[ROW], click:NAME, rowadd:TABLE
 */
package com.valdador.pwfl.tools;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.TypeConverter;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.FormScripts;
import com.valdador.pwfl.workflow.form.FormState;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;
import com.valdador.pwfl.workflow.invocable.ComponentInvoker;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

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
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Try {

    /** The last request dispatched (its attributes and session show what the servlet or action left there). */
    public static volatile MockHttpServletRequest lastRequest;

    /** Session attributes the next request's session starts with (for actions that read what earlier pages stored). */
    public static final Map<String, Object> nextSessionAttributes = new java.util.concurrent.ConcurrentHashMap<String, Object>();

    /** Parts (uploaded files, form fields) of a multipart/form-data body that the next request carries. */
    public static final List<javax.servlet.http.Part> nextParts = new java.util.concurrent.CopyOnWriteArrayList<javax.servlet.http.Part>();

    /** Parameters with several values each that the next request carries besides its own. */
    public static final Map<String, String[]> nextParameters = new java.util.concurrent.ConcurrentHashMap<String, String[]>();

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
        return http(method, path, params, null, user);
    }

    /** The same, with a JSON request body (none when jsonBody is null), as a script's XHR sends it. */
    public MockHttpServletResponse http(String method, String path, Map<String, ?> params, String jsonBody, String user)
            throws Exception {
        return http(new MockHttpServletRequest(context, method, path), path, params, jsonBody, user);
    }

    /** A multipart POST with the given files (name of the form field "files" to file name and content). */
    public MockHttpServletResponse upload(String path, Map<String, String> params, Map<String, byte[]> files, String user) throws Exception {
        org.springframework.mock.web.MockMultipartHttpServletRequest request = new org.springframework.mock.web.MockMultipartHttpServletRequest(context);
        request.setRequestURI(path);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            request.addFile(new org.springframework.mock.web.MockMultipartFile("files", file.getKey(), null, file.getValue()));
        }
        return http(request, path, params, null, user);
    }

    private MockHttpServletResponse http(MockHttpServletRequest request, String path, Map<String, ?> params, String jsonBody, String user)
            throws Exception {
        if (jsonBody != null) {
            request.setContentType("application/json; charset=UTF-8");
            request.setContent(jsonBody.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        MockHttpSession session = new MockHttpSession(context);
        for (Object listener : listeners) {
            if (listener instanceof HttpSessionListener) {
                ((HttpSessionListener) listener).sessionCreated(new HttpSessionEvent(session));
            }
        }
        request.setSession(session);
        for (Map.Entry<String, Object> attribute : nextSessionAttributes.entrySet()) {
            session.setAttribute(attribute.getKey(), attribute.getValue());
        }
        nextSessionAttributes.clear();
        lastRequest = request;
        request.setParameters(params);
        request.addParameters(nextParameters);
        nextParameters.clear();
        if (!nextParts.isEmpty()) {
            request.setContentType("multipart/form-data; boundary=try");
            for (javax.servlet.http.Part part : nextParts) {
                request.addPart(part);
            }
            nextParts.clear();
        }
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

    /** Starts a process of a definition read from an XPDL file; returns its id. */
    public String startProcess(final File xpdl, final String processDefId, final Map<String, String> variables, final String user) {
        return transaction().execute(status -> {
            WorkflowEngine engine = SpringContext.getBean(WorkflowEngine.class);
            engine.loadPackage(xpdl);
            return engine.createProcess(processDefId, user, new LinkedHashMap<String, Object>(variables));
        });
    }

    public void accept(String processId, String activityId, Map<String, String> variables, String user) {
        SpringContext.getBean(ActivityService.class).acceptActivity(new AcceptationDefinition(processId, activityId, user, null,
                new LinkedHashMap<String, Object>(variables), false));
    }

    /** Runs a component of a kind by its id (or class name). */
    public Invocation component(Kind kind, String id, String processId, String activityId, Map<String, String> parameters,
            String query, String user) {
        if (user != null) {
            UserContext.activate(UserInfoCache.get().get(user));
        }
        try {
            Invocation invocation = new Invocation(processId, activityId, parameters);
            if (query != null) {
                invocation.query(new ComponentQueryData(query, new Pagination(0, 25)));
            }
            return SpringContext.getBean(ComponentInvoker.class).invoke(kind, id, invocation);
        } finally {
            UserContext.deactivate();
        }
    }

    /** Runs a form action (id or class name), or a settings form, on a form state for an event; returns whether its script handles the event. */
    public boolean form(FormState state, String action, Map<String, String> parameters, String event, String binding, boolean settings) {
        return new FormScripts(this::http).run(state, action, parameters, event, binding, settings);
    }

    /** Runs a validator's callback script on a form state with the data of its result; returns whether the acceptance goes on. */
    public boolean callback(FormState state, String validator, Object data) {
        return new FormScripts(this::http).callback(state, validator, data);
    }

    public Object function(final String expression, final String processId) {
        return transaction().execute(status -> new FunctionCall(expression, processId == null ? null
                : new ActivityContextMap(processId, null, SpringContext.getBean(WorkflowEngine.class).getProcessContext(processId)),
                null).call());
    }

    private static TransactionTemplate transaction() {
        return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class));
    }

    private static void printProcess(String processId) {
        transaction().execute(status -> {
            WorkflowEngine engine = SpringContext.getBean(WorkflowEngine.class);
            System.out.println("process " + processId + " " + engine.getProcess(processId).getState());
            for (ActivityEntity activity : engine.getActivities(processId)) {
                System.out.println("  activity " + activity.getActivityId() + " " + activity.getName() + " " + activity.getState()
                        + " " + engine.getAssignments(activity.getActivityId()));
            }
            for (Map.Entry<String, Object> variable : engine.getProcessContext(processId).entrySet()) {
                System.out.println("  " + variable.getKey() + " = " + TypeConverter.toText(variable.getValue()));
            }
            return null;
        });
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: see the comment at the top of " + Try.class.getName());
            System.exit(2);
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, String> options = new LinkedHashMap<String, String>();
        List<String> words = new ArrayList<String>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--settings")) {
                options.put("settings", "true");
            } else if (args[i].startsWith("--")) {
                options.put(args[i].substring(2), args[++i]);
            } else if (args[i].contains("=") && words.size() >= (args[0].equals("http") || args[0].equals("process") || args[0].equals("accept")
                    || args[0].equals("form") ? 2 : 1)) {
                int eq = args[i].indexOf('=');
                params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                words.add(args[i]);
            }
        }
        String user = options.get("user");
        Try harness = new Try(System.getProperty("webapp", "src/main/webapp"));
        switch (args[0]) {
            case "http":
                String body = options.get("body") == null ? null
                        : new String(java.nio.file.Files.readAllBytes(new File(options.get("body")).toPath()), java.nio.charset.StandardCharsets.UTF_8);
                MockHttpServletResponse response = harness.http(words.get(0), words.get(1), params, body, user);
                System.out.println("HTTP " + response.getStatus() + (response.getContentType() == null ? "" : " " + response.getContentType()));
                if (response.getForwardedUrl() != null) {
                    System.out.println("forwarded to " + response.getForwardedUrl());
                }
                if (response.getRedirectedUrl() != null) {
                    System.out.println("redirected to " + response.getRedirectedUrl());
                }
                System.out.println(response.getContentAsString());
                break;
            case "process":
                printProcess(harness.startProcess(new File(words.get(0)), words.get(1), params, user));
                break;
            case "accept":
                harness.accept(words.get(0), words.get(1), params, user);
                printProcess(words.get(0));
                break;
            case "form":
                FormState state = FormState.read(new File(words.get(0)));
                if (user != null) {
                    state.setUser(user);
                }
                if (!harness.form(state, words.get(1), params, options.get("event"), options.get("bound"), options.containsKey("settings"))) {
                    System.out.println("(the action does not handle " + options.getOrDefault("event", "load") + ")");
                }
                System.out.println(state.toJson());
                break;
            case "function":
                System.out.println(TypeConverter.toText(harness.function(words.get(0), options.get("process"))));
                break;
            default:
                Kind kind = Map.of("application", Kind.APPLICATION, "validator", Kind.VALIDATOR, "setter", Kind.VARIABLE_SETTER,
                        "datachooser", Kind.DATA_CHOOSER, "task", Kind.SCHEDULED_TASK, "customvalidator", Kind.CUSTOM_VALIDATOR).get(args[0]);
                Invocation invocation = harness.component(kind, words.get(0), options.get("process"), options.get("activity"), params,
                        options.get("query"), user);
                if (invocation.getResult() != null) {
                    System.out.println("returned: " + TypeConverter.toText(invocation.getResult()));
                }
                for (String error : invocation.getErrors().getErrors()) {
                    System.out.println("error: " + error);
                }
                for (Object confirmation : invocation.getErrors().getConfirmations()) {
                    System.out.println(confirmation);
                }
                if (invocation.getErrors().isCallbackInvoked()) {
                    System.out.println("callback: " + invocation.getErrors().getCallbackData());
                    if (options.get("form") != null) {
                        FormState form = FormState.read(new File(options.get("form")));
                        if (user != null) {
                            form.setUser(user);
                        }
                        if (options.get("process") != null) {
                            form.setActivity(options.get("process"), options.get("activity"));
                        }
                        System.out.println(harness.callback(form, words.get(0), invocation.getErrors().getCallbackData())
                                ? "the acceptance goes on" : "the acceptance stays blocked");
                        System.out.println(form.toJson());
                    }
                }
                if (kind == Kind.DATA_CHOOSER) {
                    System.out.println("total: " + invocation.getDataChooserResult().getTotal());
                    for (Map<String, Object> row : invocation.getDataChooserResult().getData()) {
                        System.out.println(row);
                    }
                }
                if (options.get("process") != null) {
                    printProcess(options.get("process"));
                }
        }
        System.exit(0);
    }
}
