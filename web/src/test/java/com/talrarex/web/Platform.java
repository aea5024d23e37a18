package com.talrarex.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.tools.Try;
import com.valdador.pwfl.workflow.form.FormState;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The program as the try harness starts it (web.xml's listeners on a mock servlet context), for
 * tests of components and routes: processes of the test definition "orders"
 * (src/test/resources/xpdl/orders.xpdl), components run by kind and id, requests dispatched behind
 * the filter.
 */
public final class Platform {

    private static Try harness;

    public static synchronized Try harness() throws Exception {
        if (harness == null) {
            harness = new Try("src/main/webapp");
            db().update("INSERT INTO usertable (userid, password, firstname, lastname) VALUES ('admin', 'secret', 'A', 'Admin')"
                    + " ON CONFLICT (userid) DO UPDATE SET password = 'secret'");
        }
        return harness;
    }

    public static JdbcTemplate db() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    /** Starts an "orders" process as admin (the user the tests run components as) with the given "variable=value" values. */
    public static String startProcess(String... variables) throws Exception {
        return harness().startProcess(new File("src/test/resources/xpdl/orders.xpdl"), "orders", pairs(variables), "admin");
    }

    public static String startProcessOf(String xpdl, String processDefId, String... variables) throws Exception {
        return harness().startProcess(new File("src/test/resources/xpdl/" + xpdl), processDefId, pairs(variables), "admin");
    }

    /** The process's open activity. */
    public static String openActivity(String processId) {
        return db().queryForObject("SELECT id FROM activities WHERE processid = ? AND state LIKE 'open%' ORDER BY activated DESC LIMIT 1",
                String.class, processId);
    }

    /** Runs a component on the process's open activity (no process when processId is null). */
    public static Invocation run(Kind kind, String id, String processId, String... parameters) throws Exception {
        return harness().component(kind, id, processId, processId == null ? null : openActivity(processId), pairs(parameters),
                null, "admin");
    }

    public static Map<String, Object> variables(final String processId) throws Exception {
        harness();
        return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class))
                .execute(status -> SpringContext.getBean(WorkflowEngine.class).getProcessContext(processId));
    }

    /**
     * Runs a form action (id or class name) on a form state (JSON written with ' for ", see FormState) for
     * an event (load, change:ID, change:ID[ROW], click:NAME, rowadd:TABLE), bound where the event
     * points, with "parameter=value" parameters, as admin; returns the state after.
     */
    public static FormState form(String state, String action, String event, String... parameters) throws Exception {
        return formOn(state, action, event, null, parameters);
    }

    /** The same, bound to the given variable, button or table. */
    public static FormState formOn(String state, String action, String event, String binding, String... parameters) throws Exception {
        FormState form = FormState.read(state.replace('\'', '"'));
        if (form.getUser() == null) {
            form.setUser("admin");
        }
        harness().form(form, action, pairs(parameters), event, binding, false);
        return form;
    }

    /** A request dispatched as web.xml maps it, behind the filter, with admin as the session user. */
    public static MockHttpServletResponse http(String method, String path, String... parameters) throws Exception {
        return harness().http(method, path, pairs(parameters), "admin");
    }

    /** A POST with a JSON body (written with ' for "), as the form scripts send it, otherwise as http. */
    public static MockHttpServletResponse post(String path, String json) throws Exception {
        return harness().http("POST", path, pairs(), json.replace('\'', '"'), "admin");
    }

    /** A multipart POST of files (file name to content) with form fields, as a page uploads them, otherwise as http. */
    public static MockHttpServletResponse upload(String path, Map<String, byte[]> files, String... parameters) throws Exception {
        return harness().upload(path, pairs(parameters), files, "admin");
    }

    /** The JSON of a successful reply. */
    public static JsonNode reply(MockHttpServletResponse response) throws Exception {
        if (response.getStatus() != 200) {
            throw new AssertionError("HTTP " + response.getStatus() + ": " + response.getContentAsString());
        }
        return new ObjectMapper().readTree(response.getContentAsString());
    }

    /** JSON written with ' for " (objects compare without regard to key order). */
    public static JsonNode json(String json) throws Exception {
        return new ObjectMapper().readTree(json.replace('\'', '"'));
    }

    /** key=value texts as a map, in their order. */
    public static Map<String, String> pairs(String... pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }

    private Platform() {
    }
}
