package com.valdador.client;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.util.Map;

/**
 * Processes of the client test definitions: "client" (src/test/resources/xpdl/client.xpdl, the variables
 * of the client, budget and currency jobs) and "client_matching" (matching.xpdl, the tables
 * MatchingInvoices fills), started as admin; components run on their open activity.
 */
public final class ClientProcess {

    public static String start(String... variables) throws Exception {
        return Platform.harness().startProcess(new File("src/test/resources/xpdl/client.xpdl"), "client", Platform.pairs(variables), "admin");
    }

    public static String startMatching(String... variables) throws Exception {
        return Platform.harness().startProcess(new File("src/test/resources/xpdl/matching.xpdl"), "client_matching", Platform.pairs(variables),
                "admin");
    }

    /** Runs the component on the process and returns the process variables after it. */
    public static Map<String, Object> run(Kind kind, String id, String processId, String... parameters) throws Exception {
        Platform.run(kind, id, processId, parameters);
        return Platform.variables(processId);
    }

    private ClientProcess() {
    }
}
