package com.valdador.cuf.common;

import com.talrarex.web.Platform;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Processes of src/test/resources/xpdl/common.xpdl, for the 010 jobs that read variables of
 * fixed ids: "common_faktury" (its id holds "fak"), "common_pisma", and "common_delegation", whose
 * registration, when accepted, runs delegated-user-app (username common_bob) in an automatic activity.
 */
public final class CommonProcesses {

    /** Starts a process of the definition as admin with the given "variable=value" values. */
    public static String start(String definition, String... variables) throws Exception {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String pair : variables) {
            values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return Platform.harness().startProcess(new File("src/test/resources/xpdl/common.xpdl"), definition, values, "admin");
    }

    private CommonProcesses() {
    }
}
