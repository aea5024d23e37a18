package com.talrarex.util.extension.P0010;

import com.talrarex.web.Platform;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Processes of the test invoice process akc_fk_v2 (src/test/resources/xpdl/p0010_invoices.xpdl), started by admin. */
public final class Invoices {

    public static String start(String... variables) throws Exception {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String variable : variables) {
            values.put(variable.substring(0, variable.indexOf('=')), variable.substring(variable.indexOf('=') + 1));
        }
        return Platform.harness().startProcess(new File("src/test/resources/xpdl/p0010_invoices.xpdl"), "akc_fk_v2", values, "admin");
    }

    /** Registers the invoice: the process waits at the Movex check (held by plt_opis). */
    public static String toMovexCheck(String processId) throws Exception {
        Platform.harness().accept(processId, Platform.openActivity(processId), new LinkedHashMap<String, String>(), "admin");
        return Platform.openActivity(processId);
    }

    /** Leaves no earlier test process of akc_fk_v2 waiting for anyone. */
    public static void forgetEarlier() throws Exception {
        Platform.harness();
        Platform.db().update("DELETE FROM assignmentstable WHERE activityprocessdefname IN"
                + " (SELECT name FROM processdefinitions WHERE processdefinitionid = 'akc_fk_v2')");
    }

    private Invoices() {
    }
}
